/*
 * Builds every identity-server URL, the bearer header and the request bodies from one static,
 * mutable base address. base() is the hub: when baseUrl is empty it falls back to the company host
 * stored in CompanyConfig, then rewrites the four public URL fields from it. Each URL builder and
 * most parameter methods run base() first, so those fields follow the latest base.
 * configureBaseUrl and setSessionKey change baseUrl and then refresh through base(). sessionKey
 * keeps a second copy of the last host given to setSessionKey, used when the stored config has
 * none.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.domain.AccessTokenDto;
import com.meltera.idp4.utils.JzytJin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every server address, the bearer header and the request bodies. All URLs are baseUrl + one of the
 * PATH_ constants below (the stand-in server serves exactly these paths). baseUrl is the bound
 * company host (no trailing "/"), or in demo mode the stored "demo_login_url"; when it is empty the
 * stored company host is used.
 */
public class ApiConfig {

    public static final String PATH_LOGIN = "/api/v1/login";
    public static final String PATH_LOGOUT = "/api/v1/logout";
    public static final String PATH_TOKEN_REFRESH = "/api/v1/token/refresh";
    public static final String PATH_AUDIT_LOG = "/api/v1/audit/log";
    public static final String PATH_DEVICE_APPLY = "/api/v1/device/apply";
    // + requestId
    public static final String PATH_DEVICE_AUTH_CANCEL = "/api/v1/device/auth/cancel/";
    public static final String PATH_CAPTCHA_SEND = "/api/v1/captcha/send";
    public static final String PATH_CAPTCHA_LOGIN = "/api/v1/captcha/login";
    public static final String PATH_CAPTCHA_CHECK = "/api/v1/captcha/check";
    public static final String PATH_INVITE_VERIFY = "/api/v1/invite/verify";
    public static final String PATH_INVITE_REGISTER = "/api/v1/invite/register";
    // + enterpriseId; answers CompanyBaseInfoBean
    public static final String PATH_COMPANY_INFO = "/api/v1/company/info/";
    public static final String PATH_FORGET_SEND_CODE = "/api/v1/password/forget/send-code";
    public static final String PATH_FORGET_CHECK_CODE = "/api/v1/password/forget/check-code";
    public static final String PATH_FORGET_SUBMIT = "/api/v1/password/forget/submit";
    public static final String PATH_PASSWORD_MODIFY = "/api/v1/password/modify";
    public static final String PATH_PASSWORD_VERIFY = "/api/v1/password/verify";
    public static final String PATH_PKI_LOGIN = "/api/v1/pki/login";
    public static final String PATH_PKI_LOAD_CERT = "/api/v1/pki/load-cert";
    public static final String PATH_PKI_BIND_DEVICE = "/api/v1/pki/bind-device";
    public static final String PATH_QR_SCAN_CONFIRM = "/api/v1/qr/scan/confirm";
    public static final String PATH_VERSION_ANDROID = "/api/v1/version/android";
    public static final String PATH_NETWORK_APPS = "/api/v1/otp/network-apps";
    public static final String PATH_NETWORK_APP_ADD = "/api/v1/otp/network-apps/add";
    // + uuid
    public static final String PATH_NETWORK_APP_DELETE = "/api/v1/otp/network-apps/delete/";
    // + deviceId
    public static final String PATH_IDP_APPS_SYNC = "/api/v1/otp/idp-apps/backup/";
    public static final String PATH_IDP_APP_DELETE = "/api/v1/otp/idp-apps/delete";
    public static final String PATH_REAL_PERSON_CONFIG = "/api/v1/real-person/config";
    public static final String PATH_REAL_PERSON_RECORD = "/api/v1/real-person/record";
    public static final String PATH_REAL_PERSON_AUTH_START = "/api/v1/real-person/auth/start";
    public static final String PATH_REAL_PERSON_AUTH_RESULT = "/api/v1/real-person/auth/result";
    public static final String PATH_REAL_PERSON_VERIFY_START = "/api/v1/real-person/verify/start";
    public static final String PATH_REAL_PERSON_VERIFY_RESULT = "/api/v1/real-person/verify/result";
    // Face service: detect is a form POST, the others are GETs with query parameters.
    public static final String PATH_FACE_DETECT = "/api/v1/face/detect";
    public static final String PATH_FACE_GET = "/api/v1/face/person/get";
    public static final String PATH_FACE_CREATE = "/api/v1/face/person/create";
    public static final String PATH_FACE_DELETE = "/api/v1/face/person/delete";
    public static final String PATH_FACE_MATCH = "/api/v1/face/match";
    public static final String PATH_APP_LIST = "/api/v1/apps";
    public static final String PATH_NOTICE_LIST = "/api/v1/notices";
    public static final String PATH_SCAN_LOGIN = "/api/v1/qr/scan/login";
    public static final String PATH_WIFI_LOGIN = "/api/v1/wifi/login";
    public static final String PATH_TWO_FACTOR_LOGIN = "/api/v1/qr/two-factor";
    public static final String PATH_ONE_TIME_LOGIN = "/api/v1/qr/one-time-code";

    // The demo account.
    private static final String DEMO_USER = "user@trial.example";
    private static final String DEMO_PASSWORD = "<DEMO_PASSWORD>";

    // Assigned directly by the binding flows; the fields below follow it on every ApiConfig call.
    public static String baseUrl = "";
    private static String sessionKey = "";

    /**
     * These hold bare paths only until the static block below runs base(), which prefixes each
     * with baseUrl, so code outside this class sees full URLs.
     */
    public static String logonUrl = PATH_LOGIN;
    public static String logoutUrl = PATH_LOGOUT;
    public static String faceCheckUrl = PATH_FACE_DETECT;
    public static String deviceAuthCancelUrl = PATH_DEVICE_AUTH_CANCEL;

    // Paths appended by callers to a host they hold.
    public static String verifyInviteQrCodePath = PATH_INVITE_VERIFY;
    public static String forgetPasswordSubmitPath = PATH_FORGET_SUBMIT;
    public static String modifyPasswordPath = PATH_PASSWORD_MODIFY;

    static {
        // At class load baseUrl is empty, so this reads the stored company host through the
        // application context if one is available, and leaves "" otherwise.
        base();
    }

    /**
     * Demo: the stored "demo_login_url", else the base already set (kept as "demo_login_url" for
     * later screens). Otherwise the stored company host.
     */
    public static void configureBaseUrl(Context context, boolean demo) {
        // In demo mode a stored "demo_login_url" wins over whatever base is set; with none stored,
        // the current base is kept and remembered.
        if (demo) {
            String demoUrl = CertStatusStore.getString(context, "demo_login_url");
            if (!TextUtils.isEmpty(demoUrl)) {
                baseUrl = trim(demoUrl);
            } else if (!TextUtils.isEmpty(baseUrl)) {
                // Only a non-empty base is saved, so an empty one never overwrites the key and the
                // next demo call tries the stored value again.
                CertStatusStore.putString(context, "demo_login_url", baseUrl);
            }
        } else {
            String host = CompanyConfig.getHttpUrl(context);
            if (!TextUtils.isEmpty(host)) {
                baseUrl = trim(host);
            } else if (!TextUtils.isEmpty(sessionKey)) {
                baseUrl = sessionKey;
            }
        }
        // If baseUrl is still empty here, base() tries the stored host once more; failing that the
        // URL fields become bare paths such as "/api/v1/login".
        base();
    }

    // The stored company host, copied in before the request that uses it is built.
    public static void setSessionKey(String host) {
        // A null or empty host changes neither field, but the URL fields are still refreshed from
        // the current base.
        if (!TextUtils.isEmpty(host)) {
            sessionKey = trim(host);
            baseUrl = sessionKey;
        }
        base();
    }

    // Current base, refreshing the URL fields from it.
    private static String base() {
        // Lazy fallback for any caller reaching base() with no host set; with no application
        // context yet, the base stays "".
        if (TextUtils.isEmpty(baseUrl)) {
            Context context = MelteRaApplication.getAppContext();
            String host = context == null ? null : CompanyConfig.getHttpUrl(context);
            baseUrl = TextUtils.isEmpty(host) ? "" : trim(host);
        }
        // Rewritten on every base() call, so after baseUrl is assigned directly these fields are
        // stale until the next ApiConfig method runs.
        logonUrl = baseUrl + PATH_LOGIN;
        logoutUrl = baseUrl + PATH_LOGOUT;
        faceCheckUrl = baseUrl + PATH_FACE_DETECT;
        deviceAuthCancelUrl = baseUrl + PATH_DEVICE_AUTH_CANCEL;
        return baseUrl;
    }

    private static String trim(String host) {
        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    private static String url(String path) {
        // Running base() here means every URL builder also refreshes the public URL fields as a
        // side effect.
        return base() + path;
    }

    public static String startVerifyUrl() { return url(PATH_REAL_PERSON_VERIFY_START); }
    public static String verifyResultUrl() { return url(PATH_REAL_PERSON_VERIFY_RESULT); }
    public static String verifyPasswordUrl() { return url(PATH_PASSWORD_VERIFY); }
    public static String authSuccessRecordUrl() { return url(PATH_REAL_PERSON_RECORD); }
    public static String startAuthUrl() { return url(PATH_REAL_PERSON_AUTH_START); }
    public static String authResultUrl() { return url(PATH_REAL_PERSON_AUTH_RESULT); }
    public static String realPersonConfigUrl() { return url(PATH_REAL_PERSON_CONFIG); }
    public static String otpNetworkApplicationAddUrl() { return url(PATH_NETWORK_APP_ADD); }
    public static String getNetworkAppsUrl() { return url(PATH_NETWORK_APPS); }
    /**
     * The caller appends the uuid of the network app to delete.
     */
    public static String getDeleteNetworkAppUrl() { return url(PATH_NETWORK_APP_DELETE); }
    /**
     * The caller appends the device id.
     */
    public static String getSyncIdpAppsUrl() { return url(PATH_IDP_APPS_SYNC); }
    public static String getDeleteIdpAppUrl() { return url(PATH_IDP_APP_DELETE); }
    public static String getSendCodeUrl() { return url(PATH_FORGET_SEND_CODE); }
    public static String getVerifyCodeUrl() { return url(PATH_FORGET_CHECK_CODE); }
    public static String obtainCaptchaUrl() { return url(PATH_CAPTCHA_SEND); }
    public static String verifyCaptchaUrl() { return url(PATH_CAPTCHA_LOGIN); }
    public static String checkCaptchaUrl() { return url(PATH_CAPTCHA_CHECK); }
    public static String qrScanConfirmUrl() { return url(PATH_QR_SCAN_CONFIRM); }
    public static String checkAndroidVersionUrl() { return url(PATH_VERSION_ANDROID); }
    public static String pkiBindDeviceUrl() { return url(PATH_PKI_BIND_DEVICE); }
    public static String pkiLogonUrl() { return url(PATH_PKI_LOGIN); }
    public static String pkiLoadCertUrl() { return url(PATH_PKI_LOAD_CERT); }
    public static String applyDeviceUrl() { return url(PATH_DEVICE_APPLY); }
    public static String tokenRefreshUrl() { return url(PATH_TOKEN_REFRESH); }
    public static String auditLogUrl() { return url(PATH_AUDIT_LOG); }
    public static String appListUrl() { return url(PATH_APP_LIST); }
    public static String noticeListUrl() { return url(PATH_NOTICE_LIST); }
    public static String scanLoginUrl() { return url(PATH_SCAN_LOGIN); }
    public static String wifiLoginUrl() { return url(PATH_WIFI_LOGIN); }
    public static String twoFactorLoginUrl() { return url(PATH_TWO_FACTOR_LOGIN); }
    public static String oneTimeLoginUrl() { return url(PATH_ONE_TIME_LOGIN); }

    // Company base info; the caller appends the enterprise id.
    public static String announcementListUrl() { return url(PATH_COMPANY_INFO); }

    // Company base info on a given host (invitation, before binding).
    public static String companyInfoUrl(String host, String enterpriseId) {
        return trim(host) + PATH_COMPANY_INFO + enterpriseId;
    }

    // The SMS-code login; the caller appends "?_enterprise_id=".
    public static String verifyCaptchaUrlFor(String suffix) {
        // The suffix is appended exactly as given, after the path and with no separator added.
        return url(PATH_CAPTCHA_LOGIN) + suffix;
    }

    public static String submitUserInfoUrl(String host) {
        // Like companyInfoUrl, it works on a host the caller holds and leaves baseUrl alone.
        return trim(host) + PATH_INVITE_REGISTER;
    }

    public static String faceGetUrl(String userKey) {
        // The same user key goes to get and delete; the face ids come from the detect call.
        return url(PATH_FACE_GET) + "?user=" + userKey;
    }

    public static String peopleDeleteUrl(String userKey) {
        return url(PATH_FACE_DELETE) + "?user=" + userKey;
    }

    public static String faceCreateUrl(String user, List<String> faceIds) {
        // The ids are joined with commas: ["a", "b"] gives "&face_ids=a,b", and an empty list
        // gives "&face_ids=".
        return url(PATH_FACE_CREATE) + "?user=" + user + "&face_ids=" + TextUtils.join(",", faceIds);
    }

    public static String faceMatchUrl(String user, String faceId) {
        return url(PATH_FACE_MATCH) + "?user=" + user + "&face_id=" + faceId;
    }

    // Exactly "Authorization: bearer <accessToken>".
    public static Map<String, String> bearerAuthHeader() {
        // The header does not use the base; this call only keeps the URL fields current.
        base();
        Map<String, String> headers = new HashMap<>();
        AccessTokenDto dto = AccessTokenDto.getAccessTokenDto(MelteRaApplication.getAppContext());
        // With no stored token, or a token whose accessToken is null, the header is "bearer " with
        // an empty value.
        headers.put("Authorization", "bearer " + (dto == null || dto.accessToken == null ? "" : dto.accessToken));
        return headers;
    }

    // The password travels encrypted with CipherUtils and the native key.
    public static Map<String, String> loginParams(String user, String pwd, String enterpriseId) {
        base();
        Context context = MelteRaApplication.getAppContext();
        Map<String, String> params = new HashMap<>();
        params.put("username", user);
        // The plain password is never put in the map; what goes in is CipherUtils' output under
        // the key from JzytJin.keyFromJNI.
        params.put("password", CipherUtils.encrypt(pwd, new JzytJin().keyFromJNI()));
        params.put("enterpriseId", enterpriseId);
        // The client id and secret are the stored binding app key and app secret; before binding
        // both are "", because AccountUtil reads a missing key as "".
        params.put("clientId", AccountUtil.getBindCode(context));
        params.put("clientSecret", AccountUtil.getBindToken(context));
        // deviceId and platform "ANDROID" appear in the login, logout, SMS-code request and
        // SMS-code login bodies alike.
        params.put("deviceId", DeviceIdUtils.getDeviceId());
        params.put("platform", "ANDROID");
        return params;
    }

    public static Map<String, String> demoLoginParams() {
        // The demo account logs in with an empty enterprise id and the same client fields as a
        // real login.
        return loginParams(DEMO_USER, DEMO_PASSWORD, "");
    }

    /**
     * The caller passes the device id to log out, rather than this method reading the current one.
     */
    public static Map<String, String> logoutParams(String deviceId) {
        base();
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("platform", "ANDROID");
        return params;
    }

    // Asks for an SMS code for the user.
    public static Map<String, Object> adminLoginParams(String user, String enterpriseId) {
        // The map's values are typed Object, unlike the other bodies here.
        base();
        Map<String, Object> params = new HashMap<>();
        params.put("username", user);
        params.put("enterpriseId", enterpriseId);
        params.put("deviceId", DeviceIdUtils.getDeviceId());
        params.put("platform", "ANDROID");
        return params;
    }

    /**
     * The code is the one the user received after the adminLoginParams request.
     */
    public static Map<String, String> captchaLoginParams(String user, String code, String enterpriseId) {
        base();
        Map<String, String> params = new HashMap<>();
        params.put("username", user);
        params.put("code", code);
        params.put("enterpriseId", enterpriseId);
        params.put("deviceId", DeviceIdUtils.getDeviceId());
        params.put("platform", "ANDROID");
        return params;
    }

    public static Map<String, String> faceParams(String imageBase64) {
        // The only key is "image_base64"; unlike the other bodies, this one does not run base().
        Map<String, String> params = new HashMap<>();
        params.put("image_base64", imageBase64);
        return params;
    }
}
