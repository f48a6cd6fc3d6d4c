package com.meltera.idp4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meltera.idp4.activity.gesture.GestureActivity;
import com.meltera.idp4.activity.login.AccountActivity;
import com.meltera.idp4.activity.login.SMSLoginActivity;
import com.meltera.idp4.activity.main.IDPMainActivity;
import com.meltera.idp4.activity.set.SecurityCenterActivity;
import com.meltera.idp4.db.UserLoginAndLockManager;
import com.meltera.idp4.domain.IDPUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.IdentityServer;

/** SMS-code login of an SPG company and password-free certificate login. */
public class SmsAndCertLoginJobsTest extends JobTest {
    // Logged out, the login screen re-binds to an SPG company (VPN QR, SMS login type), which
    // opens the SMS-code screen, as the launcher then does too; a short and a wrong code are refused;
    // the sign-in is recorded in the audit.
    @Test
    public void smsCodeLoginOfSpgCompany() {
        AccountActivity login = logout(Phone.home(signIn())).get();
        Phone.click(login, R.id.tv_re_bind);
        String qr = new JsonParser().parse(Phone.admin("companyQr?loginType=USER_SMS&vpn=1")).getAsJsonObject().get("content").getAsString();
        Phone.scanInto(login, qr, () -> Phone.dialogText().contains("VPN"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_scan_certificate_dialog).performClick();
        Phone.waitFor("SMS login screen", () -> Phone.next(login, SMSLoginActivity.class) != null);
        Intent opened = Phone.next(login, SMSLoginActivity.class);
        assertEquals(SMSLoginActivity.class.getName(), Phone.coldStart().getComponent().getClassName());
        ActivityController<SMSLoginActivity> screen = Robolectric.buildActivity(SMSLoginActivity.class, opened).setup();
        SMSLoginActivity sms = screen.get();
        Phone.type(sms, R.id.sms_login_account, "alice");
        Phone.click(sms, R.id.sms_login_tv_get_verify_code);
        Phone.waitFor("code sent", () -> IdentityServer.lastCode("alice") != null);
        String code = IdentityServer.lastCode("alice");
        Phone.type(sms, R.id.sms_login_et_code_verify, "12345");
        Phone.click(sms, R.id.sms_login_tv_account_psw_login);
        assertEquals(sms.getString(R.string.please_write_code), Phone.toast());
        Phone.type(sms, R.id.sms_login_et_code_verify, "000000".equals(code) ? "111111" : "000000");
        Phone.click(sms, R.id.sms_login_tv_account_psw_login);
        Phone.waitFor("wrong code", () -> sms.getString(R.string.verify_error).equals(Phone.toast()));
        int logins = logins("alice");
        Phone.type(sms, R.id.sms_login_et_code_verify, code);
        Phone.click(sms, R.id.sms_login_tv_account_psw_login);
        Phone.waitFor("home screen", () -> Phone.next(sms, IDPMainActivity.class) != null);
        assertTrue(IDPUser.isLogin(Phone.app()));
        Phone.waitFor("LOGIN audit", () -> logins("alice") == logins + 1);
        screen.pause().stop().destroy();
        // Once left, the screen no longer sends its spent code again (which the server refuses)
        // when another device's approval arrives.
        LocalBroadcastManager.getInstance(Phone.app()).sendBroadcast(new Intent("other_device_login_action"));
        long until = System.currentTimeMillis() + 2000;
        Phone.waitFor("a moment", () -> System.currentTimeMillis() > until);
        assertNotEquals(sms.getString(R.string.verify_error), Phone.toast());
    }

    // With the certificate fetched at password login, password-free login and the gesture lock
    // are set in the security centre; logged out, the no-password button asks for the gesture and
    // signs in with the certificate. An expired certificate shows the certificate-expired dialog.
    @Test
    public void certificateLoginWithGesture() {
        ActivityController<IDPMainActivity> main = Phone.home(signIn());
        IDPMainActivity home = main.get();
        String user = IDPUser.getIDPUser(Phone.app()).userId;
        UserLoginAndLockManager store = new UserLoginAndLockManager(Phone.app());
        Phone.waitFor("certificate", () -> store.hasAccountAndP12(user));
        Phone.click(home, R.id.rb_setting);
        Phone.click(home, R.id.tv_setting_security_center);
        ActivityController<SecurityCenterActivity> center = Robolectric.buildActivity(SecurityCenterActivity.class,
                Phone.next(home, SecurityCenterActivity.class)).setup();
        // Password-free login is on once the home screen has heard of the download, else ticked here.
        CheckBox box = center.get().findViewById(R.id.chk_needless_psw_login);
        if (!box.isChecked()) {
            box.performClick();
        }
        assertEquals("1", store.getLoginType(user));
        RecyclerView list = center.get().findViewById(R.id.recycler_login_type);
        Phone.waitFor("rows", () -> layout(list).getChildCount() > 0);
        list.getChildAt(0).performClick();
        assertEquals(1, store.getUserState(user).getLockType());
        center.pause().stop().destroy();
        // The screen turns off; the lock screen sets the gesture.
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Phone.waitFor("lock screen", () -> Phone.next(home, GestureActivity.class) != null);
        draw(Phone.next(home, GestureActivity.class), "0125", "0125");
        AccountActivity login = logout(main).get();
        Phone.admin("cert?account=alice&expired=true");
        Phone.click(login, R.id.login_btn_no_psw_login);
        draw(opened(login, GestureActivity.class), "0125");
        Phone.waitFor("expired dialog", () -> login.getString(R.string.cert_out_time).equals(Phone.dialogText()));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel_certificate_dialog).performClick();
        Phone.admin("cert?account=alice&expired=false");
        Phone.click(login, R.id.login_btn_no_psw_login);
        draw(opened(login, GestureActivity.class), "0125");
        Phone.waitFor("home screen", () -> Phone.next(login, IDPMainActivity.class) != null);
        assertTrue(IDPUser.isLogin(Phone.app()));
    }

    // Binds and signs in with the password on the login screen the launcher opens; returns the home screen it opens.
    private static Intent signIn() {
        Phone.bind(null);
        ActivityController<AccountActivity> screen = Robolectric.buildActivity(AccountActivity.class, Phone.coldStart()).setup();
        Phone.type(screen.get(), R.id.login_et_account, "alice");
        Phone.type(screen.get(), R.id.login_et_password, "Alice123");
        Phone.click(screen.get(), R.id.tv_account_psw_login);
        Phone.waitFor("home screen", () -> Phone.next(screen.get(), IDPMainActivity.class) != null);
        screen.pause().stop().destroy();
        return Phone.next(screen.get(), IDPMainActivity.class);
    }

    // The stand-in's LOGIN audit records of this user.
    private static int logins(String user) {
        int n = 0;
        for (JsonElement record : new JsonParser().parse(Phone.admin("audit")).getAsJsonArray()) {
            JsonObject entry = record.getAsJsonObject();
            if ("LOGIN".equals(entry.get("action").getAsString()) && entry.has("username") && user.equals(entry.get("username").getAsString())) {
                n++;
            }
        }
        return n;
    }

    // The settings page's logout: the home screen finishes and opens the login screen.
    private static ActivityController<AccountActivity> logout(ActivityController<IDPMainActivity> main) {
        Phone.click(main.get(), R.id.rb_setting);
        Phone.click(main.get(), R.id.tv_setting_logout);
        Intent login = Phone.next(main.get(), AccountActivity.class);
        assertNotNull(login);
        main.pause().stop().destroy();
        return Robolectric.buildActivity(AccountActivity.class, login).setup();
    }

    // The screen of that type the given one has just opened (not one opened before).
    private static Intent opened(Activity from, Class<?> type) {
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null && !next.getComponent().getClassName().equals(type.getName())) {
            continue;
        }
        assertNotNull(type.getSimpleName() + " not opened", next);
        return next;
    }

    // The gesture screen: each pattern drawn on its cells, then Confirm; it then finishes.
    private static void draw(Intent gesture, String... patterns) {
        ActivityController<GestureActivity> screen = Robolectric.buildActivity(GestureActivity.class, gesture).setup();
        GridLayout grid = screen.get().findViewById(R.id.gl_gesture_cells);
        for (String cells : patterns) {
            for (char c : cells.toCharArray()) {
                grid.getChildAt(c - '0').performClick();
            }
            Phone.click(screen.get(), R.id.btn_gesture_confirm);
        }
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    private static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }
}
