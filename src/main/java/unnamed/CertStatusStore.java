package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.meltera.idp4.net.response.EnterpriseSettingInfoResponse;

/**
 * Typed flags and values under string keys in the one "cert_status" preferences file. Each key
 * holds one value whichever caller writes or reads it (e.g. "SPG_Cert_Status", "DemoLogin",
 * "islogin_status", "demo_login_url", "vpn_enterprise_host", "my_cert", "uuid", "token_time").
 */
public class CertStatusStore {

    // The key applyLoginState marks: the logged-in flag also written on every login success.
    public static final String LOGIN_STATE = "islogin_status";

    private static final String KEY_ENTERPRISE_SETTING = "enterprise_setting";

    private static SharedPreferences prefs(Context context) {
        // null from a login fragment not attached to a screen (registration, password reset): the app's
        Context app = context == null ? com.meltera.idp4.application.MelteRaApplication.getAppContext() : context.getApplicationContext();
        return app.getSharedPreferences("cert_status", Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    // Never null; false when unset.
    public static Boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    // Null when unset.
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void setShowPkiMobile(Context context, boolean show) {
        putBoolean(context, "showPKIMobile", show);
    }

    // A certificate is set while "my_cert" (the encoded P12 password) is non-empty.
    public static boolean isCertSet(Context context) {
        return !TextUtils.isEmpty(getString(context, "my_cert"));
    }

    // The bound company's PKI code names the certificate; "" without a certificate.
    public static String getCertName(Context context) {
        String name = isCertSet(context) ? AccountUtil.getPkiCode(context) : null;
        return name == null ? "" : name;
    }

    // Never null: an empty setting when none is stored.
    public static EnterpriseSettingInfoResponse getEnterpriseSetting(Context context) {
        String json = getString(context, KEY_ENTERPRISE_SETTING);
        EnterpriseSettingInfoResponse setting = TextUtils.isEmpty(json) ? null
                : JsonParser.fromJson(json, EnterpriseSettingInfoResponse.class);
        return setting == null ? new EnterpriseSettingInfoResponse() : setting;
    }

    public static void saveEnterpriseSetting(Context context, EnterpriseSettingInfoResponse setting) {
        putString(context, KEY_ENTERPRISE_SETTING, new Gson().toJson(setting));
    }

    // Marks the given login-state key as set.
    public static void applyLoginState(Context context, String key) {
        putBoolean(context, key, true);
    }
}
