package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltera.idp4.domain.VPNScanBean;

/**
 * Whether the bound company reaches its server through a VPN, kept in the preferences file
 * "vpn_info". Set by the VPN bindings (company QR with enabledVPN, VPN QR), cleared by a plain
 * company binding.
 */
public class VpnManager {

    private final SharedPreferences prefs;

    private VpnManager(Context context) {
        prefs = prefs(context);
    }

    // The state lives in the preferences, so every instance sees the same data.
    public static VpnManager getInstance(Context context) {
        return new VpnManager(context);
    }

    public boolean isEnabledVPN() {
        return prefs.getBoolean("enabledVPN", false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("enabledVPN", enabled).apply();
    }

    public static void reset(Context context) {
        prefs(context).edit().clear().apply();
    }

    // From a company QR's link data: its enabledVPN flag.
    public static void save(Context context, VPNScanBean bean) {
        setEnabled(context, bean != null && bean.isEnabledVPN());
    }

    private static SharedPreferences prefs(Context context) {
        // null from a login fragment not attached to a screen (registration, password reset): the app's
        Context app = context == null ? com.meltera.idp4.application.MelteRaApplication.getAppContext() : context.getApplicationContext();
        return app.getSharedPreferences("vpn_info", Context.MODE_PRIVATE);
    }
}
