/*
 * Robolectric tests that drive the app through the Phone helpers and then check what it did
 * through shadows: started activities and services, notifications, toasts and stored values, plus
 * the backend's own view read with Phone.admin. Phone.admin also sets backend state before a step,
 * such as an expired company or a forced newer version. Robolectric does not run the services the
 * app starts, so tests whose work happens in a service call runServices at the point the system
 * would run them.
 */
package com.meltera.idp4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.meltera.idp4.activity.ExpireActivity;
import com.meltera.idp4.activity.main.IDPMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.CertStatusStore;
import unnamed.CrashHandler;

/** Version check and update, contract check, push, crash log, location, network watch and audit. */
public class BackgroundJobsTest extends JobTest {
    @Test
    public void versionCheckOffersUpdateDownloadsAndInstalls() throws Exception {
        // Grants the app the install-packages permission up front, so the flow can reach the
        // installer step.
        shadowOf(Phone.app().getPackageManager()).setCanRequestPackageInstalls(true);
        IDPMainActivity home = Phone.signIn("alice", "Alice123");
        String offer = Phone.app().getString(R.string.update_app_version_title);
        // The offer is found by the dialog's title view holding the plain (not forced) update
        // title.
        Phone.waitFor("update offer", () -> Phone.dialog(R.id.tv_dialog_update_app_version_title, offer) != null);
        Phone.dialog(R.id.tv_dialog_update_app_version_title, offer).findViewById(R.id.tv_update_app_version_dialog).performClick();
        // The tap started the download as a service, which only runs when runServices runs it.
        runServices();
        // peek leaves the intent queued; it is taken off by the next line once it carries the APK
        // MIME type.
        Phone.waitFor("installer", () -> {
            Intent i = shadowOf(home).peekNextStartedActivity();
            return i != null && "application/vnd.android.package-archive".equals(i.getType());
        });
        File apk = new File(shadowOf(home).getNextStartedActivity().getData().getPath());
        // The file the installer intent points at must hold exactly this text, read back as UTF-8.
        assertEquals("stand-in APK body", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        // With a forced newer version set on the backend, a home screen set up afresh must show
        // the forced-update title instead of the plain one.
        Phone.admin("version?latest=9.1.0&force=true");
        Robolectric.buildActivity(IDPMainActivity.class).setup();
        Phone.waitFor("forced update", () -> Phone.dialog(R.id.tv_dialog_update_app_version_title,
                Phone.app().getString(R.string.force_update_app_version_title)) != null);
    }

    @Test
    public void expiredCompanyOpensExpireScreen() throws Exception {
        // The company is marked expired before sign-in, so the home screen must send the user on
        // to the expiry screen with the expiry toast.
        Phone.admin("company?expired=true&status=EXPIRED");
        IDPMainActivity home = Phone.signIn("alice", "Alice123");
        Phone.waitFor("expiry screen", () -> Phone.next(home, ExpireActivity.class) != null);
        assertEquals(Phone.app().getString(R.string.company_has_expired), Phone.toast());
    }

    @Test
    public void pushMessageNotifiesAndReachesLoginScreens() throws Exception {
        Phone.signIn("alice", "Alice123");
        // An AtomicBoolean lets the anonymous receiver set a flag that the waiting lambda later
        // reads.
        AtomicBoolean approved = new AtomicBoolean();
        LocalBroadcastManager.getInstance(Phone.app()).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                approved.set(true);
            }
        }, new android.content.IntentFilter("other_device_login_action"));
        // deliverMessage hands the push to the app; the NOTICE only becomes a notification once
        // the service it starts has run.
        assertTrue(cn.jpush.android.api.JPushInterface.deliverMessage(Phone.app(), "{\"type\":\"NOTICE\",\"message\":\"Office closed\"}"));
        runServices();
        NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under id 1 must carry the NOTICE's message as its text extra,
        // the key behind Notification.EXTRA_TEXT.
        assertEquals("Office closed", shadowOf(nm).getNotification(1).extras.getString("android.text"));
        // A DEVICE_AUTH_APPROVED push must end, after its service runs, in the local broadcast
        // registered above.
        cn.jpush.android.api.JPushInterface.deliverMessage(Phone.app(), "{\"type\":\"DEVICE_AUTH_APPROVED\",\"message\":\"ok\"}");
        runServices();
        Phone.waitFor("approval broadcast", approved::get);
    }

    @Test
    public void uncaughtExceptionWritesCrashLog() throws Exception {
        Phone.coldStart();
        // The app's handler writes the log, then hands the crash to the handler it replaced (which
        // ends the process on a phone); made again here over a recorder standing in for that one.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // Holds whatever the replaced handler receives, so the test can check the crash was passed
        // on.
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.set(e));
        // The order matters: the recorder must already be the default when CrashHandler is built,
        // so that it is the handler CrashHandler hands on to.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Phone.app()));
        Thread t = new Thread(() -> {
            throw new IllegalStateException("crash for the log");
        });
        t.start();
        // join returns once the thread has died, which is after the default handler has returned
        // for its exception.
        t.join();
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.meltera.idp4/crashLog");
        // Exactly one non-empty log file must appear; listFiles stays null until the directory
        // exists.
        Phone.waitFor("crash log", () -> dir.listFiles() != null && dir.listFiles().length == 1 && dir.listFiles()[0].length() > 0);
        // A non-empty file only shows that writing has begun, so a short pause lets the write
        // finish before the whole file is read.
        Thread.sleep(200);
        assertTrue(new String(Files.readAllBytes(dir.listFiles()[0].toPath())).contains("crash for the log"));
        assertNotNull("crash not handed on", handedOn.get());
        assertEquals("crash for the log", handedOn.get().getMessage());
    }

    @Test
    public void loginScreenStoresLocation() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setTime(System.currentTimeMillis());
        // The simulated GPS fix becomes the location manager's latest one, which the login screen
        // can read.
        shadowOf((LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Phone.bind(null);
        Phone.openLogin();
        // Coordinates are stored as text, so the latitude 31.23 is compared as the string "31.23".
        Phone.waitFor("stored position", () -> "31.23".equals(CertStatusStore.getString(Phone.app(), "latitude")));
        assertEquals("121.47", CertStatusStore.getString(Phone.app(), "lontitude"));
    }

    @Test
    public void networkLossShownAndLoginAudited() throws Exception {
        IDPMainActivity home = Phone.signIn("alice", "Alice123");
        // The sign-in must first show up as a LOGIN entry in the backend's audit JSON.
        Phone.waitFor("LOGIN audit", () -> Phone.admin("audit").contains("\"action\":\"LOGIN\""));
        ConnectivityManager cm = (ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to any code that asks
        // ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The loss is only noticed when the connectivity broadcast arrives; without it the app's
        // receiver never checks again.
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Phone.waitFor("no network toast", () -> Phone.app().getString(R.string.no_net).equals(Phone.toast()));
    }

    // Runs the services the app asked Android to start, as the system would.
    @SuppressWarnings("unchecked")
    private static void runServices() throws Exception {
        Intent i;
        // getNextStartedService takes each intent off the queue, and services started while
        // another runs join the same queue, so the loop ends only when none are left.
        while ((i = shadowOf(Phone.app()).getNextStartedService()) != null) {
            // The service class is loaded by the intent's component name; the cast cannot be
            // checked, hence the suppression above.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            // create and then startCommand with flags 0 and start id 1, the calls the system makes
            // for a started service.
            Robolectric.buildService(type, i).create().startCommand(0, 1);
        }
    }
}
