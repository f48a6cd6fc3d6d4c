package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.meltera.idp4.domain.ScanData;
import com.meltera.idp4.domain.VerifyInviteQrCodeBean;

/**
 * The company binding in the "account_info" preferences: app key (bind code), app secret (bind
 * token), login type, PKI code, the scanned ScanData, the bound flag, the stored secret and the
 * invitation. One key per value; the enterprise id is the one inside the stored ScanData.
 */
public class AccountUtil {

    private static final String KEY_APP_KEY = "app_key";
    private static final String KEY_APP_SECRET = "app_secret";
    // "USER_SMS" means SMS-code login; any other value, or none, is password login.
    private static final String KEY_LOGIN_TYPE = "login_type";
    private static final String KEY_PKI_CODE = "pki_code";
    private static final String KEY_SCAN_DATA = "scan_data";
    private static final String KEY_BOUND = "bound";
    private static final String KEY_STORED_SECRET = "stored_secret";
    private static final String KEY_INVITE_INFO = "invite_info";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("account_info", Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    // Never null.
    private static String get(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void setAppKey(Context context, String appKey) {
        put(context, KEY_APP_KEY, appKey);
    }

    // The app key; also the clientId of the password-reset requests.
    public static String getBindCode(Context context) {
        return get(context, KEY_APP_KEY);
    }

    public static void setAppSecret(Context context, String appSecret) {
        put(context, KEY_APP_SECRET, appSecret);
    }

    public static String getBindToken(Context context) {
        return get(context, KEY_APP_SECRET);
    }

    public static void setLoginType(Context context, String loginType) {
        put(context, KEY_LOGIN_TYPE, loginType);
    }

    public static String getLoginType(Context context) {
        return get(context, KEY_LOGIN_TYPE);
    }

    public static void savePkiCode(Context context, String pkiCode) {
        put(context, KEY_PKI_CODE, pkiCode);
    }

    public static String getPkiCode(Context context) {
        return get(context, KEY_PKI_CODE);
    }

    public static void saveScanData(Context context, ScanData scanData) {
        put(context, KEY_SCAN_DATA, new Gson().toJson(scanData));
    }

    // Never null: an empty ScanData before binding.
    public static ScanData getScanData(Context context) {
        String json = get(context, KEY_SCAN_DATA);
        ScanData scanData = TextUtils.isEmpty(json) ? null : JsonParser.fromJson(json, ScanData.class);
        return scanData == null ? new ScanData() : scanData;
    }

    public static String getCompanyId(Context context) {
        return getScanData(context).enterpriseId;
    }

    // Written into the stored ScanData, where getCompanyId reads it.
    public static void saveEnterpriseId(Context context, String enterpriseId) {
        ScanData scanData = getScanData(context);
        scanData.enterpriseId = enterpriseId;
        saveScanData(context, scanData);
    }

    // Whether the device is bound to a company.
    public static void setLoginFlag(Context context, boolean bound) {
        prefs(context).edit().putBoolean(KEY_BOUND, bound).apply();
    }

    public static boolean hasAccount(Context context, boolean defaultValue) {
        return prefs(context).getBoolean(KEY_BOUND, defaultValue);
    }

    // Wipes the whole binding.
    public static void clearAccount(Context context) {
        prefs(context).edit().clear().apply();
    }

    // Sent as the certificate type when password-free login is turned on; "" when unset.
    public static String getStoredSecret(Context context) {
        return get(context, KEY_STORED_SECRET);
    }

    public static void setStoredSecret(Context context, String secret) {
        put(context, KEY_STORED_SECRET, secret);
    }

    public static void saveInviteInfo(Context context, VerifyInviteQrCodeBean inviteInfo) {
        put(context, KEY_INVITE_INFO, new Gson().toJson(inviteInfo));
    }
}
