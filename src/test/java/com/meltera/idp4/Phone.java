package com.meltera.idp4;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.meltera.idp4.activity.BindDeviceActivity;
import com.meltera.idp4.activity.base.BaseDrawerActivity;
import com.meltera.idp4.activity.face.FaceCameraActivity;
import com.meltera.idp4.activity.face.FaceVerifyActivity;
import com.meltera.idp4.activity.finger.UnlockByFingerPrintActivity;
import com.meltera.idp4.activity.gesture.GestureActivity;
import com.meltera.idp4.activity.login.AccountActivity;
import com.meltera.idp4.activity.main.IDPMainActivity;
import com.meltera.idp4.activity.voice.VoicePrintActivity;
import com.meltera.idp4.db.UserLoginAndLockManager;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.fragments.IDPAppAuthenticationFragment;
import com.meltera.idp4.fragments.LoginFragmentTwo;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubs.server.IdentityServer;
import unnamed.AccountUtil;

/**
 * The tests' one helper: starts the stand-in server, binds the phone the way the code binds it
 * (the binding screen receiving the scanned company QR), signs in through the login screen, and
 * waits for the app's HTTP replies on the main looper.
 */
public final class Phone {
    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts a fresh stand-in server and grants what the login screens ask for. */
    public static String startServer() {
        reset();
        IdentityServer.start(0);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return IdentityServer.baseUrl();
    }

    /**
     * Clears what earlier tests in this JVM left behind (Robolectric keeps the app's statics): the
     * screens' static instances (a leftover lock screen counts as showing; a leftover OTP page is
     * synced on login, its timer then animating the next home screen), the EventBus with its
     * old subscribers, the local broadcast manager with the old screens' receivers, and the last
     * screen request next() saw.
     */
    private static void reset() {
        Class<?>[] holders = {IDPAppAuthenticationFragment.class, LoginFragmentTwo.class, AccountActivity.class,
                BaseDrawerActivity.class, IDPMainActivity.class, GestureActivity.class, UnlockByFingerPrintActivity.class,
                FaceCameraActivity.class, FaceVerifyActivity.class, VoicePrintActivity.class, EventBus.class};
        try {
            for (Class<?> holder : holders) {
                java.lang.reflect.Field field = holder.getDeclaredField(holder == EventBus.class ? "defaultInstance" : "instance");
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        lastSeen = null;
    }

    /** Runs the main looper, its clock going on 50 ms a round (frames, timers), until the condition holds, for at most 30 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The binding screen gets the company QR as CaptureActivity hands it back; returns the next screen. */
    public static Intent bind(String loginType) {
        ActivityController<BindDeviceActivity> screen = Robolectric.buildActivity(BindDeviceActivity.class).setup();
        BindDeviceActivity bind = screen.get();
        click(bind, R.id.first_login_btn_scan);
        Intent next = scanInto(bind, IdentityServer.companyQr(loginType, false), () -> AccountUtil.hasAccount(app(), false));
        // It finished, so Android destroys it (and it leaves the event bus).
        screen.pause().stop().destroy();
        return next;
    }

    /** Hands a scanned text to a screen that has just started CaptureActivity, then waits for the condition. */
    public static Intent scanInto(Activity screen, String text, BooleanSupplier done) {
        Intent request = next(screen, com.meltera.idp4.activity.scan.CaptureActivity.class);
        assertNotNull("the scanner was not opened", request);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("RESULT_SCAN", text));
        waitFor("scan handled", done);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Binds, opens the login screen the launcher routes to, signs in and returns the home screen. */
    public static IDPMainActivity signIn(String account, String password) {
        bind(null);
        ActivityController<AccountActivity> screen = Robolectric.buildActivity(AccountActivity.class, coldStart()).setup();
        AccountActivity login = screen.get();
        type(login, R.id.login_et_account, account);
        type(login, R.id.login_et_password, password);
        click(login, R.id.tv_account_psw_login);
        waitFor("home screen", () -> next(login, IDPMainActivity.class) != null);
        Intent home = next(login, IDPMainActivity.class);
        screen.pause().stop().destroy();
        IDPMainActivity main = home(home).get();
        // The certificate fetched at login is stored, and its notice shown if the home screen heard
        // of it, before the test goes on.
        waitFor("login certificate", () -> new UserLoginAndLockManager(app()).hasAccountAndP12(IDPUser.getIDPUser(app()).userId));
        waitFor("its notice", () -> true);
        return main;
    }

    /** Builds the home screen the login screen opened. */
    public static ActivityController<IDPMainActivity> home(Intent home) {
        // From here frames wait for the clock: the OTP list's change fades, fed by its 100 ms timer,
        // each frame moving the clock 15 ms, would keep setup()'s idle() going for ever.
        ShadowChoreographer.setPaused(true);
        ActivityController<IDPMainActivity> main = Robolectric.buildActivity(IDPMainActivity.class, home).setup();
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        return main;
    }

    /** Cold start: the launcher finishes in onStart (and so is destroyed) and opens the screen it routes to. */
    public static AccountActivity openLogin() {
        return Robolectric.buildActivity(AccountActivity.class, coldStart()).setup().get();
    }

    /** Starts the launcher as Android does when it finishes in onStart; returns what it opened. */
    public static Intent coldStart() {
        ActivityController<IDPMainActivity> launcher = Robolectric.buildActivity(IDPMainActivity.class).create().start();
        IDPMainActivity main = launcher.get();
        if (main.isFinishing()) {
            launcher.stop().destroy();
        }
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull("launcher opened nothing", next);
        return next;
    }

    private static Intent lastSeen;

    /** The next started activity of the given class, looking through the started ones. */
    public static Intent next(Activity from, Class<?> type) {
        Intent i;
        while ((i = shadowOf(from).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                lastSeen = i;
                return i;
            }
        }
        return lastSeen != null && lastSeen.getComponent().getClassName().equals(type.getName()) ? lastSeen : null;
    }

    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    public static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        // Up to one frame (15 ms), not idle(): a running animation would keep idle() going for ever.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }

    /** A stand-in admin call (GET /stub/admin/CALL), as a person at the server's console makes it. */
    public static String admin(String call) {
        return admin(call, null);
    }

    /** The same with a JSON body, as a POST. */
    public static String admin(String call, String json) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(IdentityServer.baseUrl() + "/stub/admin/" + call).openConnection();
            if (json != null) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                http.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = http.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The latest showing dialog that has the view, showing the text if one is given (other dialogs,
     * such as the update offer or the certificate notice, may open beside it); null if none.
     */
    public static Dialog dialog(int viewId, String text) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View view = d.findViewById(viewId);
            if (d.isShowing() && view != null && (text == null || text.equals(((TextView) view).getText().toString()))) {
                found = d;
            }
        }
        return found;
    }

    /** The message of the latest dialog while it shows, or "". */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView hint = d == null ? null : d.findViewById(R.id.tv_hint_content);
        return hint == null || !d.isShowing() ? "" : hint.getText().toString();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
