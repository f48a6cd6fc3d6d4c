package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The company's VPN channel in the "channel_info" preferences: the vendor ("SANGFOR", "SPG",
 * "KOAL" or ""), the gateway host and ports, the VPN login type ("CERT" or a password type) and
 * whether the channel configuration was saved by a binding.
 */
public class ChannelUtils {

    private static SharedPreferences prefs(Context context) {
        // null from a login fragment not attached to a screen (registration, password reset): the app's
        Context app = context == null ? com.meltera.idp4.application.MelteRaApplication.getAppContext() : context.getApplicationContext();
        return app.getSharedPreferences("channel_info", Context.MODE_PRIVATE);
    }

    public static void setChannel(Context context, String channel) {
        prefs(context).edit().putString("channel", channel).apply();
    }

    // Never null.
    public static String getChannel(Context context) {
        return prefs(context).getString("channel", "");
    }

    // Forgets the vendor, gateway and VPN login type.
    public static void clearChannel(Context context) {
        prefs(context).edit().remove("channel").remove("vpn_host").remove("vpn_port")
                .remove("policy_port").remove("vpn_login_type").apply();
    }

    /**
     * The SMS login of the SPG channel: the company's login type (AccountUtil's, "USER_SMS" for SMS
     * codes) while the channel is "SPG", else "". Never null.
     */
    public static String getLoginType(Context context) {
        return "SPG".equals(getChannel(context)) ? AccountUtil.getLoginType(context) : "";
    }

    public static void saveVpnConfig(Context context, String vpnHost, String vpnPort, String policyPort) {
        prefs(context).edit().putString("vpn_host", vpnHost).putString("vpn_port", vpnPort)
                .putString("policy_port", policyPort).apply();
    }

    // Never null; fields are null while unset.
    public static VpnConfig getVpnConfig(Context context) {
        SharedPreferences prefs = prefs(context);
        return new VpnConfig(prefs.getString("vpn_user", null), prefs.getString("vpn_host", null),
                prefs.getString("vpn_port", null));
    }

    public static void saveVpnLoginType(Context context, String loginType) {
        prefs(context).edit().putString("vpn_login_type", loginType).apply();
    }

    public static String getAuthType(Context context) {
        return prefs(context).getString("vpn_login_type", "");
    }

    // Set when a binding saved its channel configuration.
    public static void setChannelBound(Context context, boolean bound) {
        prefs(context).edit().putBoolean("channel_bound", bound).apply();
    }

    /**
     * The stored VPN gateway and its user.
     */
    public static class VpnConfig {
        private final String username;
        private final String vpnHost;
        private final String vpnPort;

        VpnConfig(String username, String vpnHost, String vpnPort) {
            this.username = username;
            this.vpnHost = vpnHost;
            this.vpnPort = vpnPort;
        }

        public String getUsername() {
            return username;
        }

        public String getVpnHost() {
            return vpnHost;
        }

        public String getVpnPort() {
            return vpnPort;
        }
    }
}
