/*
 * Walks VPN enrolment through Robolectric screens. From the unbound login screen, the bind screen
 * scans a password-type VPN QR and opens the VPN password login, and success there returns to a
 * fresh bind screen. That screen scans a certificate-type QR, which connects the Sangfor client
 * and binds the company. Each screen is built from the intent its predecessor started and
 * destroyed once the next is in hand, and connect answers the system VPN consent request that each
 * login raises.
 */
package com.meltera.idp4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.meltera.idp4.activity.BindDeviceActivity;
import com.meltera.idp4.activity.login.AccountActivity;
import com.meltera.idp4.activity.vpn.SangForPwdLoginActivity;
import com.meltera.idp4.fragments.LoginFragmentTwo;
import com.sangfor.ssl.SangforAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import stubs.server.IdentityServer;
import unnamed.AccountUtil;
import unnamed.CertStatusStore;
import unnamed.ChannelUtils;
import unnamed.CompanyConfig;

/** Enrolment in the company VPN from a VPN QR, over the Sangfor stand-in. */
public class VpnJobsTest extends JobTest {
    // From the unbound login screen's re-bind link, a password VPN QR opens the VPN login (a
    // wrong password shows the gateway's refusal, the right one brings the VPN up and the binding
    // screen back); there a CERT VPN QR brings the VPN up itself, binds the VPN company (on this
    // machine, by the vpn_enterprise_host setting) and opens its login screen.
    @Test
    public void enrolFromVpnQr() {
        // Points the VPN company host at the local identity server. The later getHttpUrl assert
        // checks that the binding used this value.
        CertStatusStore.putString(Phone.app(), "vpn_enterprise_host", IdentityServer.baseUrl());
        ActivityController<AccountActivity> loginScreen = Robolectric.buildActivity(AccountActivity.class, Phone.coldStart()).setup();
        Phone.click(loginScreen.get(), R.id.tv_re_bind);
        ActivityController<BindDeviceActivity> bindScreen =
                Robolectric.buildActivity(BindDeviceActivity.class, Phone.next(loginScreen.get(), BindDeviceActivity.class)).setup();
        BindDeviceActivity bind = bindScreen.get();
        Phone.click(bind, R.id.first_login_btn_scan);
        // The scan ends when the bind screen finishes. It returns the intent of the VPN login it
        // opened, and the app channel is then SANGFOR.
        Intent vpnLogin = Phone.scanInto(bind, IdentityServer.vpnQr("PASSWORD"), bind::isFinishing);
        bindScreen.pause().stop().destroy();
        assertEquals(SangForPwdLoginActivity.class.getName(), vpnLogin.getComponent().getClassName());
        assertEquals("SANGFOR", ChannelUtils.getChannel(Phone.app()));

        ActivityController<SangForPwdLoginActivity> pwdScreen = Robolectric.buildActivity(SangForPwdLoginActivity.class, vpnLogin).setup();
        SangForPwdLoginActivity pwd = pwdScreen.get();
        // The VPN username arrives already filled in from the QR.
        assertEquals("vpn-acme", ((TextView) pwd.findViewById(R.id.et_vpn_username)).getText().toString());
        Phone.type(pwd, R.id.et_vpn_password, "Wrong999");
        // Even a wrong password asks for VPN consent first. The gateway's refusal then comes back
        // as a toast, and the screen stays open.
        connect(pwd, R.id.btn_vpn_login, () -> "VPN用户名或密码错误".equals(Phone.toast()));
        Phone.type(pwd, R.id.et_vpn_password, "Vpn12345");
        connect(pwd, R.id.btn_vpn_login, pwd::isFinishing);
        assertEquals(pwd.getString(R.string.vpn_login_success), Phone.toast());
        Intent again = Phone.next(pwd, BindDeviceActivity.class);
        pwdScreen.pause().stop().destroy();

        ActivityController<BindDeviceActivity> certScreen = Robolectric.buildActivity(BindDeviceActivity.class, again).setup();
        BindDeviceActivity cert = certScreen.get();
        Phone.click(cert, R.id.first_login_btn_scan);
        // This wait ends while the VPN is still connecting, with the consent intent not yet
        // answered.
        Intent consent = Phone.scanInto(cert, IdentityServer.vpnQr("CERT"),
                () -> SangforAuth.getInstance().vpnQueryStatus() == SangforAuth.VPN_STATUS_CONNECTING);
        // Granting consent completes the connection. The status reaches AUTH_OK and the company is
        // bound, which finishes the screen.
        shadowOf(cert).receiveResult(consent, Activity.RESULT_OK, null);
        Phone.waitFor("VPN company bound", cert::isFinishing);
        assertEquals(SangforAuth.VPN_STATUS_AUTH_OK, SangforAuth.getInstance().vpnQueryStatus());
        assertEquals(IdentityServer.baseUrl(), CompanyConfig.getHttpUrl(Phone.app()));
        // The enterprise id and the server-relative logo URL come from the bound company's scan
        // data.
        assertEquals("fgw", AccountUtil.getScanData(Phone.app()).enterpriseId);
        assertTrue(AccountUtil.getScanData(Phone.app()).logoUrl.startsWith(IdentityServer.baseUrl()));
        Intent login = Phone.next(cert, AccountActivity.class);
        assertNotNull(login);
        certScreen.pause().stop().destroy();
        loginScreen.pause().stop().destroy();
        AccountActivity vpnCompanyLogin = Robolectric.buildActivity(AccountActivity.class, login).setup().get();
        // The VPN company's login screen shows LoginFragmentTwo, found by its simple class name
        // used as the fragment tag.
        assertNotNull(vpnCompanyLogin.getSupportFragmentManager().findFragmentByTag(LoginFragmentTwo.class.getSimpleName()));
    }

    // Taps the button; the VPN consent screen the Sangfor login opens comes back granted.
    private static void connect(Activity screen, int button, BooleanSupplier done) {
        Phone.click(screen, button);
        // The click must start the consent activity at once, or the assert fails.
        Intent consent = shadowOf(screen).getNextStartedActivity();
        assertNotNull("no VPN consent asked", consent);
        // Feeding RESULT_OK back to the same screen lets the Sangfor login go on, and only after
        // that can the gateway answer, so the wait comes last.
        shadowOf(screen).receiveResult(consent, Activity.RESULT_OK, null);
        Phone.waitFor("the gateway's answer", done);
    }
}
