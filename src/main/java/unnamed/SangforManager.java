package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sangfor.ssl.IVpnDelegate;
import com.sangfor.ssl.SangforAuth;

/**
 * Drives the Sangfor SSL VPN (SangforAuth) for the stored company gateway (ChannelUtils) and VPN
 * account (saveAccount, the secret kept encrypted), and reports to a LoginCallback: onLoginReady
 * once the VPN is up, onLoginDone when an attempt has ended either way. A refused login shows the
 * gateway's message.
 */
public class SangforManager implements IVpnDelegate {

    private static final String PREFS = "sangfor_vpn";

    private final Activity activity;
    private LoginCallback callback;

    // mode 0, the SSL VPN, is the only one the app uses.
    public SangforManager(Activity activity, Application application, int mode) {
        this.activity = activity;
        SangforAuth.getInstance().init(application, activity, this);
    }

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    // "CERT" or a password type, as the VPN QR gives it.
    public void setLoginType(String loginType) {
        ChannelUtils.saveVpnLoginType(activity, loginType);
    }

    public boolean isReady() {
        return SangforAuth.getInstance().vpnQueryStatus() == SangforAuth.VPN_STATUS_AUTH_OK;
    }

    public void connect(LoginCallback callback) {
        setCallback(callback);
        startVpn();
    }

    public void startVpn() {
        ChannelUtils.VpnConfig config = ChannelUtils.getVpnConfig(activity);
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String user = prefs.getString("user", null);
        String secret = EncryptUtils.decrypt(prefs.getString("secret", null));
        int port;
        try {
            port = Integer.parseInt(config.getVpnPort());
        } catch (NumberFormatException e) {
            port = -1;
        }
        if (TextUtils.isEmpty(config.getVpnHost()) || port <= 0 || TextUtils.isEmpty(user)) {
            vpnCallback(RESULT_VPN_AUTH_FAIL, activity.getString(com.meltera.idp4.R.string.scan_admin_send_qrcode));
            return;
        }
        SangforAuth.getInstance().vpnLogin(config.getVpnHost(), port, user, secret == null ? "" : secret);
    }

    public void stopVpn() {
        SangforAuth.getInstance().vpnLogout();
    }

    // The VPN account of the company's VPN QR.
    static void saveAccount(Context context, String user, String secret) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("user", user).putString("secret", EncryptUtils.encrypt(secret)).apply();
    }

    @Override
    public void vpnCallback(int vpnResult, String message) {
        if (vpnResult == RESULT_VPN_AUTH_LOGOUT) {
            return;
        }
        if (vpnResult == RESULT_VPN_AUTH_SUCCESS) {
            if (callback != null) {
                callback.onLoginReady();
            }
        } else {
            ToastUtils.show(activity, message);
        }
        if (callback != null) {
            callback.onLoginDone();
        }
    }
}
