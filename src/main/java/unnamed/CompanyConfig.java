package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The bound company's server host (scheme and host, no trailing "/") in the "company_config"
 * preferences. Binding writes it through saveHost and setBaseUrl, which store the same one value;
 * an empty host means no company is bound.
 */
public class CompanyConfig {

    private static final String KEY_HOST = "company_host";
    // certificateUserAttrKey for the certificate library; "" until a company provides one.
    private static final String KEY_TENANT_KEY = "tenant_key";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("company_config", Context.MODE_PRIVATE);
    }

    public static void saveHost(Context context, String host) {
        if (host != null && host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        prefs(context).edit().putString(KEY_HOST, host).apply();
    }

    // The request base; the same stored host as saveHost.
    public static void setBaseUrl(Context context, String host) {
        saveHost(context, host);
    }

    // Never null; "" when no company is bound.
    public static String getHttpUrl(Context context) {
        return prefs(context).getString(KEY_HOST, "");
    }

    public static String getTenantKey(Context context) {
        return prefs(context).getString(KEY_TENANT_KEY, "");
    }
}
