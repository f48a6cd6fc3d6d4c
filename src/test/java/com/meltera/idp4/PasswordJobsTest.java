/*
 * Three tests drive the password screens through the Phone helper against the test identity
 * server: a forgotten password reset, a first login that has to change its password, and a
 * register by invitation QR. Each test types into fields, clicks, and then either asserts a toast
 * at once, for checks made on the phone, or waits on the main looper for a toast or for the next
 * screen, for answers that come back over HTTP. One screen leads to the next only through the
 * Intent that next() finds among an activity's started activities. open() then builds the new
 * screen from that Intent. Each test ends by checking the stored user.
 */
package com.meltera.idp4;

import static com.meltera.idp4.Phone.click;
import static com.meltera.idp4.Phone.next;
import static com.meltera.idp4.Phone.type;
import static com.meltera.idp4.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.meltera.idp4.activity.BindDeviceActivity;
import com.meltera.idp4.activity.forgetpassword.SetNewPasswordActivity;
import com.meltera.idp4.activity.forgetpassword.VerifyAccountActivity;
import com.meltera.idp4.activity.login.AccountActivity;
import com.meltera.idp4.activity.main.IDPMainActivity;
import com.meltera.idp4.activity.set.InviteRegisterActivity;
import com.meltera.idp4.domain.IDPUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.server.IdentityServer;
import unnamed.AccountUtil;
import unnamed.CompanyConfig;

/** Forgotten password, first login that must change the password, invitation register. */
public class PasswordJobsTest extends JobTest {
    /**
     * First an unregistered account and then alice's. Next a wrong code, then the code the server
     * last issued. After that comes a mismatched password pair, then a pair the server rejects,
     * and finally a valid one.
     */
    @Test
    public void forgotPasswordSetsNewOneAndSignsIn() {
        Phone.bind(null);
        AccountActivity login = Phone.openLogin();
        click(login, R.id.login_psw_question);
        VerifyAccountActivity verify = open(VerifyAccountActivity.class, next(login, VerifyAccountActivity.class));
        type(verify, R.id.et_account_verify, "nobody@acme.example");
        click(verify, R.id.tv_get_verify_code);
        waitForToast(R.string.account_is_not_register);
        type(verify, R.id.et_account_verify, "alice@acme.example");
        click(verify, R.id.tv_get_verify_code);
        TextView countdown = verify.findViewById(R.id.tv_get_verify_code);
        // The "(60)" in the button text shows the code request was accepted and the countdown has
        // started.
        waitFor("countdown", () -> countdown.getText().toString().contains("(60)"));
        type(verify, R.id.et_code_verify, "000000");
        click(verify, R.id.btn_next_verify);
        waitForToast(R.string.verify_error);
        type(verify, R.id.et_code_verify, IdentityServer.lastCode("alice"));
        click(verify, R.id.btn_next_verify);
        waitFor("new password screen", () -> next(verify, SetNewPasswordActivity.class) != null);
        // The waitFor above already consumed the Intent, so this second next() finds none left and
        // returns the remembered lastSeen, whose class matches.
        SetNewPasswordActivity set = open(SetNewPasswordActivity.class, next(verify, SetNewPasswordActivity.class));
        type(set, R.id.et_psw, "Alice456");
        type(set, R.id.et_psw_again, "Alice457");
        click(set, R.id.btn_sure_psw);
        // No wait here: the mismatch is caught on the click itself, so the toast is already
        // showing.
        assertEquals(Phone.app().getString(R.string.again_psw_is_inconformity), Phone.toast());
        type(set, R.id.et_psw, "alice456");
        type(set, R.id.et_psw_again, "alice456");
        click(set, R.id.btn_sure_psw);
        // This pair matches, so it reaches the server, whose reply arrives asynchronously. That is
        // why this step waits for the toast.
        waitForToast(R.string.parameter_error);
        type(set, R.id.et_psw, "Alice456");
        type(set, R.id.et_psw_again, "Alice456");
        click(set, R.id.btn_sure_psw);
        waitFor("home screen", () -> next(set, IDPMainActivity.class) != null);
        assertEquals("alice", IDPUser.getIDPUser(Phone.app()).username);
    }

    /**
     * Carol's login leads to the change-password screen rather than home. A wrong old password is
     * refused by the server.
     */
    @Test
    public void firstLoginMustChangePassword() {
        Phone.bind(null);
        AccountActivity login = Phone.openLogin();
        type(login, R.id.login_et_account, "carol");
        type(login, R.id.login_et_password, "Carol123");
        click(login, R.id.tv_account_psw_login);
        waitFor("change password screen", () -> next(login, SetNewPasswordActivity.class) != null);
        SetNewPasswordActivity set = open(SetNewPasswordActivity.class, next(login, SetNewPasswordActivity.class));
        type(set, R.id.et_oldpwd, "Wrong123");
        type(set, R.id.et_psw, "Carol456");
        type(set, R.id.et_psw_again, "Carol456");
        click(set, R.id.btn_sure_psw);
        waitForToast(R.string.oldpwd_faile);
        // Only the old password is retyped; the new pair stays in its fields from before.
        type(set, R.id.et_oldpwd, "Carol123");
        click(set, R.id.btn_sure_psw);
        waitFor("home screen", () -> next(set, IDPMainActivity.class) != null);
        assertEquals("carol", IDPUser.getIDPUser(Phone.app()).username);
        assertTrue(IDPUser.isLogin(Phone.app()));
    }

    @Test
    public void invitationRegistersBindsAndSignsIn() {
        String qr = IdentityServer.inviteQr();
        org.robolectric.android.controller.ActivityController<BindDeviceActivity> screen =
                Robolectric.buildActivity(BindDeviceActivity.class).setup();
        BindDeviceActivity bind = screen.get();
        click(bind, R.id.first_login_btn_scan);
        // scanInto waits until the binding screen finishes and returns the screen it started, the
        // registration form.
        Intent invite = Phone.scanInto(bind, qr, bind::isFinishing);
        // Destroyed as a finished screen would be, the same way Phone.bind does.
        screen.pause().stop().destroy();
        InviteRegisterActivity form = open(InviteRegisterActivity.class, invite);
        // The company details load asynchronously, so the test waits for them before typing.
        waitFor("company shown", () -> "Acme Test Company".equals(text(form, R.id.tv_company_full_name)));
        assertTrue(text(form, R.id.tv_psw_verify).contains("UPPER_LOWER_DIGIT"));
        type(form, R.id.et_input_email, "erin@acme.example");
        // "eri" fails the username length check, which runs on the phone before any request is
        // sent.
        type(form, R.id.et_input_username, "eri");
        type(form, R.id.et_input_psw, "Erin1234");
        type(form, R.id.et_input_psw_again, "Erin1234");
        click(form, R.id.btn_register);
        assertEquals(Phone.app().getString(R.string.hint_input_username_length), Phone.toast());
        type(form, R.id.et_input_username, "erin");
        type(form, R.id.et_input_psw, "erin1234");
        type(form, R.id.et_input_psw_again, "erin1234");
        click(form, R.id.btn_register);
        assertEquals(Phone.app().getString(R.string.psw_no_lawful), Phone.toast());
        type(form, R.id.et_input_psw, "Erin1234");
        type(form, R.id.et_input_psw_again, "Erin12345");
        click(form, R.id.btn_register);
        assertEquals(Phone.app().getString(R.string.again_psw_is_inconformity), Phone.toast());
        type(form, R.id.et_input_psw_again, "Erin1234");
        click(form, R.id.btn_register);
        waitFor("home screen", () -> next(form, IDPMainActivity.class) != null);
        // The built home screen must not finish at once, which it would do if it routed back to
        // login.
        assertTrue(!open(IDPMainActivity.class, next(form, IDPMainActivity.class)).isFinishing());
        assertEquals("erin", IDPUser.getIDPUser(Phone.app()).username);
        assertEquals(IdentityServer.baseUrl(), CompanyConfig.getHttpUrl(Phone.app()));
        assertTrue(AccountUtil.hasAccount(Phone.app(), false));
        // the same invitation a second time is spent; back from the form leads to the binding screen
        BindDeviceActivity again = Robolectric.buildActivity(BindDeviceActivity.class).setup().get();
        click(again, R.id.first_login_btn_scan);
        Phone.scanInto(again, qr, () -> Phone.app().getString(R.string.qr_code_lose_efficacy).equals(Phone.toast()));
        // The form is rebuilt from the first invitation's Intent so its back handling can be
        // checked.
        InviteRegisterActivity back = open(InviteRegisterActivity.class, invite);
        back.onBackPressed();
        assertNotNull(next(back, BindDeviceActivity.class));
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // A missed navigation fails here with the screen's name instead of inside buildActivity.
        assertNotNull(type.getSimpleName() + " not opened", intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void waitForToast(int id) {
        // The string's own text serves as the wait label. waitFor polls it for up to 30 s.
        waitFor(Phone.app().getString(id), () -> Phone.app().getString(id).equals(Phone.toast()));
    }
}
