/*
 * Drives the security centre and the lock screens through Robolectric, always as the user alice.
 * Each test changes a setting by clicking views or dialogs, then reads the user's stored state
 * back through UserLoginAndLockManager to check loginType, lockType and the failed-gesture count.
 * The home field holds the home screen the test signed into, and securityCenter and lockScreen
 * both start from it, so it must be set before either is called. Lock screens are reached by
 * broadcasting screen-off and building whatever activity the home screen started in response.
 * Dialogs are reached through ShadowDialog.
 */
package com.meltera.idp4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.TextView;

import com.meltera.idp4.activity.BindDeviceActivity;
import com.meltera.idp4.activity.face.FaceVerifyActivity;
import com.meltera.idp4.activity.finger.UnlockByFingerPrintActivity;
import com.meltera.idp4.activity.gesture.GestureActivity;
import com.meltera.idp4.activity.login.AccountActivity;
import com.meltera.idp4.activity.main.IDPMainActivity;
import com.meltera.idp4.activity.set.SecurityCenterActivity;
import com.meltera.idp4.db.UserLoginAndLockManager;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.domain.UserState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import stubs.server.IdentityServer;
import unnamed.AccountUtil;

/** Password-free login, the unlock methods and the app lock. */
public class SecurityJobsTest extends JobTest {
    /**
     * Set at the start of each test, either directly or through openSecurityCenter. Every helper
     * that looks for a newly started screen reads it.
     */
    private IDPMainActivity home;

    @Test
    public void passwordFreeLoginDownloadsCertificate() {
        home = Phone.signIn("alice", "Alice123");
        // A phone that holds no certificate (the one fetched at login is dropped with the user rows).
        UserLoginAndLockManager store = new UserLoginAndLockManager(Phone.app());
        // Only the user row comes back, so the state starts at loginType 0 with no certificate.
        // The later hasAccountAndP12 check can therefore only pass if the download happens during
        // this test.
        store.clearAllUsers();
        store.addUser(userId());
        SecurityCenterActivity center = securityCenter().get();
        CheckBox box = center.findViewById(R.id.chk_needless_psw_login);
        // The first click must be an attempt to turn password-free login on, so the box has to
        // start unticked.
        assertFalse(box.isChecked());
        box.performClick();
        // A wrong password is refused with a toast, and the type stays 0.
        submitPassword("Wrong123");
        Phone.waitFor("refusal", () -> center.getString(R.string.psw_or_name_incorrect).equals(Phone.toast()));
        assertEquals(0, state().getLoginType());
        // The second click reopens the password dialog. With the right password the box ticks and
        // loginType becomes 1 only once the certificate has arrived, which is why this waits
        // instead of asserting at once.
        box.performClick();
        submitPassword("Alice123");
        Phone.waitFor("certificate", () -> box.isChecked() && state().getLoginType() == 1);
        assertTrue(new UserLoginAndLockManager(Phone.app()).hasAccountAndP12(userId()));
        // Unticking asks for no password: the type drops back to 0 at once and is asserted without
        // waiting.
        box.performClick();
        assertEquals(0, state().getLoginType());
        assertFalse(box.isChecked());
    }

    @Test
    public void chooseUnlockMethodStoresLockType() {
        SecurityCenterActivity center = openSecurityCenter();
        RecyclerView list = center.findViewById(R.id.recycler_login_type);
        // The adapter reports three rows, but getChildAt only sees rows that have been laid out,
        // so the wait also forces layout until three children exist.
        Phone.waitFor("face row", () -> list.getAdapter().getItemCount() == 3 && layout(list).getChildCount() == 3);
        list.getChildAt(1).performClick();
        // The stored lockType is the row index plus one: row 1 gives 2, and row 0 gives 1.
        assertEquals(2, state().getLockType());
        assertTrue(((CheckBox) layout(list).getChildAt(1).findViewById(R.id.cb_login_type_selected)).isChecked());
        list.getChildAt(0).performClick();
        assertEquals(1, state().getLockType());
        // Picking another row unticks the previous one, so at most one method shows as selected.
        assertFalse(((CheckBox) layout(list).getChildAt(1).findViewById(R.id.cb_login_type_selected)).isChecked());
        // The third row does not store a lock type. It opens face verification, and lockType stays
        // at the earlier 1.
        layout(list).getChildAt(2).performClick();
        assertTrue(Phone.next(center, FaceVerifyActivity.class) != null);
        assertEquals(1, state().getLockType());
    }

    @Test
    public void fingerprintUnlockAndPasswordFallback() {
        // Row 1 stores lockType 2, and the screen-off lock then opens the fingerprint unlock
        // screen.
        chooseLock(openSecurityCenter(), 1);
        ActivityController<UnlockByFingerPrintActivity> screen = lockScreen(UnlockByFingerPrintActivity.class);
        UnlockByFingerPrintActivity finger = screen.get();
        Phone.click(finger, R.id.img_finger);
        // The shadowed FingerprintManager reports a failed match, which the screen answers with
        // the not-recognised toast.
        fingers().authenticationFails();
        Phone.waitFor("not recognised", () -> finger.getString(R.string.fingerprint_not_recognized).equals(Phone.toast()));
        usePassword();
        // Each check meets an expired token: the 401 refreshes it and the check is sent again.
        Phone.admin("expireTokens?account=alice");
        // Even after the token refresh and resend, a wrong password must end in the
        // password-incorrect toast.
        submitPassword("Wrong123");
        Phone.waitFor("wrong password", () -> finger.getString(R.string.psw_incorrect).equals(Phone.toast()));
        Phone.click(finger, R.id.img_finger);
        usePassword();
        Phone.admin("expireTokens?account=alice");
        submitPassword("Alice123");
        // A correct password finishes the lock screen and clears the static needUnlockVerify flag.
        Phone.waitFor("unlocked", finger::isFinishing);
        assertFalse(IDPMainActivity.needUnlockVerify);
        screen.pause().stop().destroy();
    }

    @Test
    public void gestureIsSetThenUnlocksAndCountsFailures() {
        // Row 0 stores lockType 1, so the lock screen that opens is the gesture screen.
        chooseLock(openSecurityCenter(), 0);
        ActivityController<GestureActivity> first = lockScreen(GestureActivity.class);
        // No gesture is stored yet, so the first screen records the pattern: cells 0, 1, 2 and 5
        // are drawn twice, and the matching second entry saves it and finishes the screen.
        draw(first.get(), "0125");
        draw(first.get(), "0125");
        assertEquals(first.get().getString(R.string.gesture_set_success), Phone.toast());
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();
        // A second screen-off now finds a gesture, so this screen checks the pattern instead of
        // recording one.
        ActivityController<GestureActivity> second = lockScreen(GestureActivity.class);
        GestureActivity gesture = second.get();
        // 0124 differs from the stored 0125 only in its last cell. After this one failure the hint
        // is formatted with 4, and fiveGesture counts 1.
        draw(gesture, "0124");
        assertEquals(gesture.getString(R.string.gesture_wrong, 4), ((TextView) gesture.findViewById(R.id.tv_gesture_hint)).getText().toString());
        assertEquals(1, state().getFiveGesture());
        // The right pattern unlocks the screen and resets the failure count to 0.
        draw(gesture, "0125");
        assertTrue(gesture.isFinishing());
        assertEquals(0, state().getFiveGesture());
        second.pause().stop().destroy();
    }

    @Test
    public void leavingTheAppLocksItAndUnlockReturnsThere() {
        // Starts from an unbound phone. The scan stores the company account, and the wait ends
        // once AccountUtil reports one.
        ActivityController<BindDeviceActivity> bind = Robolectric.buildActivity(BindDeviceActivity.class).setup();
        Phone.click(bind.get(), R.id.first_login_btn_scan);
        Phone.scanInto(bind.get(), IdentityServer.companyQr(null, false), () -> AccountUtil.hasAccount(Phone.app(), false));
        // The login screen is built from the launcher intent that Phone.coldStart gives now that
        // the phone is bound.
        ActivityController<AccountActivity> login = Robolectric.buildActivity(AccountActivity.class, Phone.coldStart()).setup();
        bind.pause().stop();
        Phone.type(login.get(), R.id.login_et_account, "alice");
        Phone.type(login.get(), R.id.login_et_password, "Alice123");
        Phone.click(login.get(), R.id.tv_account_psw_login);
        Phone.waitFor("home screen", () -> Phone.next(login.get(), IDPMainActivity.class) != null);
        ActivityController<IDPMainActivity> main = Phone.home(Phone.next(login.get(), IDPMainActivity.class));
        login.pause().stop();
        home = main.get();
        // The lifecycle calls are interleaved as on a device: the home screen pauses before the
        // security centre is set up, and stops only after it.
        main.pause();
        ActivityController<SecurityCenterActivity> center = securityCenter();
        main.stop();
        chooseLock(center.get(), 1);
        // userLeaving, followed by the home-key broadcast, tells the app the user has left it
        // while the security centre was in front.
        center.userLeaving().pause().stop();
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        // Coming back to the security centre must start the fingerprint unlock screen, which is
        // then built from the intent the centre started.
        center.restart().resume();
        ActivityController<UnlockByFingerPrintActivity> finger = Robolectric.buildActivity(UnlockByFingerPrintActivity.class,
                Phone.next(center.get(), UnlockByFingerPrintActivity.class)).setup();
        center.pause();
        Phone.click(finger.get(), R.id.img_finger);
        fingers().authenticationSucceeds();
        Phone.waitFor("unlocked", finger.get()::isFinishing);
        finger.pause();
        center.resume();
        finger.stop().destroy();
        // After unlocking, the security centre is still alive and has started nothing more, so the
        // user is back where they left the app.
        assertFalse(center.get().isFinishing());
        assertNull(shadowOf(center.get()).getNextStartedActivity());
    }

    /**
     * Signs alice in and opens the security centre from the new home screen, leaving home set for
     * later helpers.
     */
    private SecurityCenterActivity openSecurityCenter() {
        home = Phone.signIn("alice", "Alice123");
        return securityCenter().get();
    }

    // The settings page of the home screen opens the security centre.
    private ActivityController<SecurityCenterActivity> securityCenter() {
        Phone.click(home, R.id.rb_setting);
        Phone.click(home, R.id.tv_setting_security_center);
        // Built from the intent the home screen started, so the activity receives the same extras.
        return Robolectric.buildActivity(SecurityCenterActivity.class, Phone.next(home, SecurityCenterActivity.class)).setup();
    }

    // Taps the unlock method in the given row of the security centre.
    private static void chooseLock(SecurityCenterActivity center, int row) {
        RecyclerView list = center.findViewById(R.id.recycler_login_type);
        // row is 0-based, and the wait needs that child to exist after layout. The assert ties it
        // to lockType row + 1, so row 1 gives 2.
        Phone.waitFor("rows", () -> layout(list).getChildCount() > row);
        list.getChildAt(row).performClick();
        assertEquals(row + 1, state().getLockType());
    }

    // The screen turns off (the receivers the home screen registered) and the unlock screen opens.
    private <T extends Activity> ActivityController<T> lockScreen(Class<T> type) {
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Phone.waitFor("unlock screen", () -> Phone.next(home, type) != null);
        return Robolectric.buildActivity(type, Phone.next(home, type)).setup();
    }

    /**
     * The Robolectric shadow of the system FingerprintManager, through which a test decides
     * whether the pending authentication succeeds or fails.
     */
    private static ShadowFingerprintManager fingers() {
        return Shadow.extract(Phone.app().getSystemService(FingerprintManager.class));
    }

    /**
     * Each digit picks a grid child by index, so "0125" taps children 0, 1, 2 and 5 before
     * Confirm. Only cells 0 to 9 can be named this way.
     */
    private static void draw(GestureActivity gesture, String cells) {
        GridLayout grid = gesture.findViewById(R.id.gl_gesture_cells);
        for (char c : cells.toCharArray()) {
            grid.getChildAt(c - '0').performClick();
        }
        Phone.click(gesture, R.id.btn_gesture_confirm);
    }

    /**
     * Forces a measure and layout at a fixed 480 by 800 so the RecyclerView attaches its row views
     * as children. It returns the same list so calls can be chained.
     */
    private static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    // The fingerprint dialog's "use password" button opens the password dialog.
    private static void usePassword() {
        // Kept so the wait can tell, by identity, when a newer dialog has replaced it.
        Dialog finger = ShadowDialog.getLatestDialog();
        ((AlertDialog) finger).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.waitFor("password dialog", () -> ShadowDialog.getLatestDialog() != finger);
    }

    // Types into the password dialog that is showing (the home screen's notices may open above it).
    private static void submitPassword(String password) {
        Dialog dialog = Phone.dialog(R.id.authenticate_et_password, null);
        ((TextView) dialog.findViewById(R.id.authenticate_et_password)).setText(password);
        // Pressing the dialog's confirm view sends the typed password. Callers wait on the
        // resulting toast or state.
        dialog.findViewById(R.id.tv_sure_authenticate_dialog).performClick();
    }

    private static String userId() {
        // The id of the user currently stored in IDPUser.
        return IDPUser.getIDPUser(Phone.app()).userId;
    }

    private static UserState state() {
        // Builds a new manager and reads the state on every call, so each assert reads what was
        // stored after the step it checks.
        return new UserLoginAndLockManager(Phone.app()).getUserState(userId());
    }
}
