package unnamed;

import android.app.Activity;

import com.meltera.idp4.domain.CertVpnInfoBean;
import com.sangfor.ssl.SangforAuth;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The VPN step of a company binding, for a host screen whose loading view it hides on failure:
 * login(CertVpnInfoBean) stores the Sangfor gateway and account of a VPN QR and logs in, then
 * posts LoginStateEvent(0) (VPN up, the binding goes on) or LoginStateEvent(1) (failed);
 * login(json, ...) binds an SPG company QR (qrCodeLinkUrl with enabledVPN): channel "SPG", VPN on,
 * the SPG certificate status set, and the company fetched from the QR's link.
 */
public class SangforLoginTask {

    private final LifecycleCallback host;
    private final Activity activity;

    public SangforLoginTask(LifecycleCallback host, Activity activity) {
        this.host = host;
        this.activity = activity;
    }

    public void login(CertVpnInfoBean cvi) {
        ChannelUtils.saveVpnConfig(activity, cvi.getVpnHost(), cvi.getVpnPort(), cvi.getPolicyport());
        ChannelUtils.saveVpnLoginType(activity, cvi.getLoginType());
        ChannelUtils.setChannel(activity, "SANGFOR");
        VpnManager.setEnabled(activity, true);
        SangforManager.saveAccount(activity, cvi.getUsername(), cvi.getUserSecret());
        SangforManager manager = new SangforManager(activity, activity.getApplication(), 0);
        manager.setCallback(new LoginCallback() {
            private boolean up;

            @Override
            public void onLoginReady() {
                up = true;
                EventBus.getDefault().post(new LoginStateEvent(0));
            }

            @Override
            public void onLoginDone() {
                if (!up) {
                    host.hideLoading();
                    EventBus.getDefault().post(new LoginStateEvent(1));
                }
            }
        });
        manager.startVpn();
    }

    public void login(String decodedJson, JSONObject json, String callerTag) throws JSONException {
        String link = json.getString("qrCodeLinkUrl");
        LogUtils.logInfo("SangforLoginTask", callerTag + " binds an SPG company: " + decodedJson);
        ChannelUtils.setChannel(activity, "SPG");
        VpnManager.setEnabled(activity, true);
        CertStatusStore.putBoolean(activity, "SPG_Cert_Status", true);
        new CompanyBinder(host, activity).requestCompanyByVolley(link, false, activity);
    }

    // Reconnects the stored Sangfor VPN; a refusal shows the gateway's message.
    public void start() {
        new SangforManager(activity, activity.getApplication(), 0).startVpn();
    }

    // Stops a VPN login still under way.
    public void cancel() {
        if (SangforAuth.getInstance().vpnQueryStatus() == SangforAuth.VPN_STATUS_CONNECTING) {
            SangforAuth.getInstance().vpnLogout();
        }
    }

    // Before binding another company: the current VPN connection is closed.
    public void init() {
        if (SangforAuth.getInstance().vpnQueryStatus() != SangforAuth.VPN_STATUS_UNSTART) {
            SangforAuth.getInstance().vpnLogout();
        }
        VpnManager.reset(activity);
    }
}
