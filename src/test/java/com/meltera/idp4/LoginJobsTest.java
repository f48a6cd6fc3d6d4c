/*
 * Runs each sign-in job against a fresh IdentityServer. It drives real screens through Phone's
 * helpers and checks outcomes in toasts, started intents, stored preferences and server state.
 * Steps that need the server are waited for with Phone.waitFor, while checks a screen makes on its
 * own are asserted at once. The camera helper plays the scanner's camera: it draws the QR text
 * into preview frames and feeds them to CaptureActivity until it finishes. It then hands the
 * scanner's result back to the screen that opened it.
 */
package com.meltera.idp4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.meltera.idp4.activity.BindDeviceActivity;
import com.meltera.idp4.activity.finger.UnlockByFingerPrintActivity;
import com.meltera.idp4.activity.login.AccountActivity;
import com.meltera.idp4.activity.main.IDPMainActivity;
import com.meltera.idp4.activity.scan.CaptureActivity;
import com.meltera.idp4.db.UserLoginAndLockManager;
import com.meltera.idp4.domain.AccessTokenDto;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.fragments.LoginFragmentTwo;
import com.meltera.idp4.service.PushMessageHandleService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.IdentityServer;
import unnamed.AccountUtil;
import unnamed.CertStatusStore;
import unnamed.CompanyConfig;
import unnamed.MasterPasswordUtil;

/** Cold start, binding, demo, password / SMS / new-device sign-in, master password, logout. */
public class LoginJobsTest extends JobTest {
    // Unbound, the launcher opens the login screen and its re-bind link the binding screen;
    // signed in, it stays on the home screen.
    @Test
    public void coldStartRoutesToLoginBindingOrHome() {
        AccountActivity login = Phone.openLogin();
        // Unbound, the login screen holds LoginFragmentTwo under its simple class name as the
        // fragment tag.
        assertNotNull(login.getSupportFragmentManager().findFragmentByTag(LoginFragmentTwo.class.getSimpleName()));
        Phone.click(login, R.id.tv_re_bind);
        assertNotNull(Phone.next(login, BindDeviceActivity.class));
        Phone.signIn("alice", "Alice123");
        // After Phone.signIn, a home screen built with no intent does not finish itself, which is
        // what staying on home means here.
        IDPMainActivity home = Robolectric.buildActivity(IDPMainActivity.class).setup().get();
        assertFalse(home.isFinishing());
    }

    // The company QR read by the camera binds the phone; a foreign QR is refused; the bound
    // login screen's re-bind link scans again.
    @Test
    public void bindByScanningCompanyQr() {
        BindDeviceActivity bind = Robolectric.buildActivity(BindDeviceActivity.class).setup().get();
        Phone.click(bind, R.id.first_login_btn_scan);
        // A URL that is not a company QR is refused with the qr_error toast and binds nothing, so
        // the scanner is opened again for the real code.
        camera(bind, "https://example.org/not-a-company");
        assertEquals(str(R.string.qr_error), Phone.toast());
        Phone.click(bind, R.id.first_login_btn_scan);
        camera(bind, IdentityServer.companyQr(null, true));
        // Binding needs the server, so its toast is waited for; afterwards an account exists and
        // the stored company URL is the server's base URL.
        Phone.waitFor("bound", () -> str(R.string.bind_success).equals(Phone.toast()));
        assertTrue(AccountUtil.hasAccount(Phone.app(), false));
        assertEquals(IdentityServer.baseUrl(), CompanyConfig.getHttpUrl(Phone.app()));
        assertNotNull(Phone.next(bind, AccountActivity.class));

        AccountActivity login = Phone.openLogin();
        Phone.click(login, R.id.tv_re_bind);
        // Here the scanner is opened from the login screen, so camera() reads its request from
        // that activity and sends the result back there.
        camera(login, IdentityServer.companyQr(null, true));
        Phone.waitFor("re-bound", () -> Phone.next(login, AccountActivity.class) != null);
    }

    // The demo link signs in the trial account on the address the demo setting names.
    @Test
    public void demoAccount() {
        // The demo link reads its server address from demo_login_url, which is set to the local
        // server before the bind screen opens.
        CertStatusStore.putString(Phone.app(), "demo_login_url", IdentityServer.baseUrl());
        BindDeviceActivity bind = Robolectric.buildActivity(BindDeviceActivity.class).setup().get();
        Phone.click(bind, R.id.first_login_tv_get_demo);
        Phone.waitFor("demo signed in", () -> IDPUser.isLogin(Phone.app()));
        assertEquals("user@trial.example", IDPUser.getIDPUser(Phone.app()).username);
        assertNotNull(Phone.next(bind, IDPMainActivity.class));
    }

    // Empty password, wrong password (the server's message), then the right one.
    @Test
    public void signInWithPassword() {
        Phone.bind(null);
        AccountActivity login = Phone.openLogin();
        Phone.type(login, R.id.login_et_account, "alice");
        Phone.click(login, R.id.tv_account_psw_login);
        // The empty password is caught on the screen before any request, so the toast is asserted
        // without waiting.
        assertEquals(str(R.string.password_empty), Phone.toast());
        Phone.type(login, R.id.login_et_password, "Wrong123");
        Phone.click(login, R.id.tv_account_psw_login);
        // The wrong password needs a server round trip, so its error toast is waited for.
        Phone.waitFor("server message", () -> str(R.string.username_password_error).equals(Phone.toast()));
        Phone.type(login, R.id.login_et_password, "Alice123");
        Phone.click(login, R.id.tv_account_psw_login);
        Phone.waitFor("signed in", () -> IDPUser.isLogin(Phone.app()));
        assertEquals("alice", IDPUser.getIDPUser(Phone.app()).username);
        // A successful sign-in stores both the user and an access token.
        assertNotNull(AccessTokenDto.getAccessTokenDto(Phone.app()).accessToken);
        assertNotNull(Phone.next(login, IDPMainActivity.class));
    }

    // Bob's new phone waits for the main device: resend, cancel, then approval by push.
    @Test
    public void newDeviceApproval() {
        Phone.bind(null);
        AccountActivity login = Phone.openLogin();
        Phone.type(login, R.id.login_et_account, "bob");
        Phone.type(login, R.id.login_et_password, "Bobby123");
        Phone.click(login, R.id.tv_account_psw_login);
        // The new device's request opens a waiting dialog once the server answers.
        Phone.waitFor("waiting dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog waiting = ShadowDialog.getLatestDialog();
        waiting.findViewById(R.id.btn_waitingbysy_request).performClick();
        // The request button resends, and the dialog then shows its acknowledgement row; that
        // row's button hands over to the login screen's cancel button.
        Phone.waitFor("resent", () -> waiting.findViewById(R.id.lin_iknow).getVisibility() == View.VISIBLE);
        waiting.findViewById(R.id.bt_iknow).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_loading_cancel).getVisibility());
        Phone.click(login, R.id.btn_loading_cancel);
        // Cancelling goes to the server and is confirmed by the cancel_success toast.
        Phone.waitFor("cancelled", () -> str(R.string.cancel_success).equals(Phone.toast()));

        Phone.click(login, R.id.tv_account_psw_login);
        // Signing in again files a new request, and the condition retries approveDevice until it
        // returns non-null.
        Phone.waitFor("asked again", () -> IdentityServer.approveDevice("bob", true) != null);
        Intent push;
        // Other services may have been started meanwhile, so intents are taken off the queue until
        // the push handler's turns up; that one is then run by hand.
        do {
            push = shadowOf(Phone.app()).getNextStartedService();
        } while (!push.getComponent().getClassName().equals(PushMessageHandleService.class.getName()));
        Robolectric.buildService(PushMessageHandleService.class, push).create().startCommand(0, 1);
        Phone.waitFor("signed in after approval", () -> IDPUser.isLogin(Phone.app()));
        assertEquals("bob", IDPUser.getIDPUser(Phone.app()).username);
        assertNotNull(Phone.next(login, IDPMainActivity.class));
    }

    // USER_SMS company: empty code, get the code (countdown, masked phone), sign in with it.
    @Test
    public void signInWithSmsCode() {
        // USER_SMS makes the company sign in by SMS code, so the SMS fragment is shown.
        Phone.bind("USER_SMS");
        AccountActivity login = Phone.openLogin();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_fragemnt_sms).getVisibility());
        Phone.type(login, R.id.login_et_account, "alice");
        Phone.click(login, R.id.tv_account_psw_login);
        // Without a code, the screen's own check shows hint_verify_code before any request.
        assertEquals(str(R.string.hint_verify_code), Phone.toast());
        Phone.click(login, R.id.sms_login_tv_get_verify_code);
        // The server records the code it sends, which lastCode reads back; the wait also needs the
        // dialog the screen shows once the code is sent.
        Phone.waitFor("code sent", () -> IdentityServer.lastCode("alice") != null && ShadowDialog.getLatestDialog() != null);
        // During the countdown the get-code button is not clickable.
        assertFalse(login.findViewById(R.id.sms_login_tv_get_verify_code).isClickable());
        Phone.type(login, R.id.sms_login_et_code_verify, IdentityServer.lastCode("alice"));
        Phone.click(login, R.id.tv_account_psw_login);
        Phone.waitFor("signed in", () -> IDPUser.isLogin(Phone.app()));
        assertNotNull(Phone.next(login, IDPMainActivity.class));
    }

    // The master password: set on its screen, kept encrypted, cleared 8 h after the home screen closes.
    @Test
    public void masterPassword() {
        Phone.signIn("alice", "Alice123");
        ActivityController<IDPMainActivity> main = Robolectric.buildActivity(IDPMainActivity.class).setup();
        IDPMainActivity home = main.get();
        AccountActivity.launchMasterPassword(home);
        AccountActivity screen = Robolectric.buildActivity(AccountActivity.class, Phone.next(home, AccountActivity.class)).setup().get();
        Phone.click(screen, R.id.btn_master_password_done);
        assertEquals(str(R.string.password_empty), Phone.toast());
        Phone.type(screen, R.id.et_master_password, "Master123");
        Phone.type(screen, R.id.et_master_password_again, "Master123");
        Phone.click(screen, R.id.btn_master_password_done);
        // Matching entries close the screen, and the value kept in the password preferences is not
        // the typed text.
        assertTrue(screen.isFinishing());
        String stored = MasterPasswordUtil.getPasswordPrefs(Phone.app()).getString("masterPassword", null);
        assertNotNull(stored);
        assertNotEquals("Master123", stored);
        // The clear time the code reads (8 h when unset) is shortened to 1 ms.
        MasterPasswordUtil.getPasswordPrefs(Phone.app()).edit().putLong("clear_time", 1).commit();
        // The clear time is written before this destroy, so with 1 ms the next home start already
        // finds the time passed and drops the stored password.
        main.pause().stop().destroy();
        Robolectric.buildActivity(IDPMainActivity.class).setup();
        assertEquals(null, MasterPasswordUtil.getPasswordPrefs(Phone.app()).getString("masterPassword", null));
    }

    // The fingerprint lock screen's logout link clears the sign-in and opens the login screen.
    @Test
    public void logOutFromLockScreen() {
        IDPMainActivity home = Phone.signIn("alice", "Alice123");
        // A lock setting is saved for the signed-in user so the LOCK broadcast has a lock screen
        // to open.
        new UserLoginAndLockManager(Phone.app()).saveLockAndGesture(IDPUser.getIDPUser(Phone.app()).userId, 2, "");
        home.sendBroadcast(new Intent("android.intent.action.LOCK"));
        Phone.waitFor("lock screen", () -> Phone.next(home, UnlockByFingerPrintActivity.class) != null);
        ActivityController<UnlockByFingerPrintActivity> screen = Robolectric.buildActivity(
                UnlockByFingerPrintActivity.class, Phone.next(home, UnlockByFingerPrintActivity.class)).setup();
        UnlockByFingerPrintActivity lock = screen.get();
        Phone.click(lock, R.id.tv_logout_unlock_finger);
        screen.pause().stop().destroy();
        assertEquals(str(R.string.logout_success), Phone.toast());
        assertFalse(IDPUser.isLogin(Phone.app()));
        // Besides clearing the sign-in, the logout starts the login screen.
        assertNotNull(Phone.next(lock, AccountActivity.class));
    }

    private static String str(int id) {
        // Resolves against the application context, so no open screen is needed.
        return Phone.app().getString(id);
    }

    // The screen has just opened the scanner: its camera sees the text as a QR code; the result goes back.
    private static void camera(Activity screen, String text) {
        // A null intent here means the screen never opened CaptureActivity.
        Intent request = Phone.next(screen, CaptureActivity.class);
        assertNotNull("the scanner was not opened", request);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        // The scanner's private camera field is read by reflection to reach its shadow and preview
        // size.
        Camera cam = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = cam.getParameters().getPreviewSize();
        // A 10-pixel white border is left on every side: with a 640×480 preview the code is
        // 460×460 and covers pixels 10 to 469 in both directions.
        int side = Math.min(size.width, size.height) - 20;
        BitMatrix qr;
        try {
            qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        } catch (Exception e) {
            // WriterException is checked, so it is rethrown unchecked to spare callers a throws
            // clause.
            throw new IllegalStateException(e);
        }
        // Frames keep coming as the phone turns: the code at each quarter turn (ZXing misses the
        // finder patterns of about one code in a hundred in a single, perfectly sharp frame).
        for (int turn = 0; turn < 4 && !capture.isFinishing(); turn++) {
            // An NV21 preview frame holds width×height luminance bytes followed by half as many
            // chroma bytes; for 640×480 that is 460,800 bytes.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            // 0xFF in every byte makes the whole luminance plane white.
            java.util.Arrays.fill(frame, (byte) -1);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    // Each pass maps (u,v) to (v, side-1-u), a quarter turn; at turn 1 with side
                    // 460, frame pixel (0,0) takes module (0,459).
                    int u = x, v = y;
                    for (int i = 0; i < turn; i++) {
                        int t = u;
                        u = v;
                        v = side - 1 - t;
                    }
                    if (qr.get(u, v)) {
                        // A dark module becomes a black luminance byte, shifted by the border and
                        // indexed row by row with the preview width as stride.
                        frame[(y + 10) * size.width + x + 10] = 0;
                    }
                }
            }
            // Hands the frame to the preview callback the scanner registered on the camera.
            shadowOf(cam).invokePreviewCallback(frame);
        }
        assertTrue("nothing decoded", capture.isFinishing());
        // The scanner's result code and intent reach the opening screen as the reply to its
        // request; the looper is then idled so work posted while handling it runs before the
        // caller continues.
        shadowOf(screen).receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
