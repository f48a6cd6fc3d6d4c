package com.meltera.idp4;

import static com.meltera.idp4.Phone.app;
import static com.meltera.idp4.Phone.click;
import static com.meltera.idp4.Phone.next;
import static com.meltera.idp4.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meltera.idp4.activity.face.FaceCameraActivity;
import com.meltera.idp4.activity.face.FaceManagerActivity;
import com.meltera.idp4.activity.face.FaceVerifyActivity;
import com.meltera.idp4.activity.face.OCRActivity;
import com.meltera.idp4.activity.main.IDPMainActivity;
import com.meltera.idp4.activity.set.SecurityCenterActivity;
import com.meltera.idp4.db.UserLoginAndLockManager;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.net.response.EnterpriseRealPersonSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import javax.imageio.ImageIO;

import stubs.server.IdentityServer;

/** J28-J31: real-name check, face unlock settings, own face service, Ali real-person SDK. */
@RunWith(RobolectricTestRunner.class)
public class FaceJobsTest {
    private IDPMainActivity home;

    @Before
    public void server() {
        Phone.startServer();
    }

    @After
    public void stop() {
        IdentityServer.stop();
    }

    @Test
    public void faceUnlockIsTriedDeletedAndEnabledFromSettings() {
        FaceManagerActivity manager = settingsPage(R.id.tv_setting_face, FaceManagerActivity.class).get();
        click(manager, R.id.rl_experience_face);
        assertEquals(2002, next(manager, FaceCameraActivity.class).getIntExtra("type", 0));
        Intent enrol = deleteThenEnable(manager);
        assertEquals(app().getString(R.string.face_regist), enrol.getStringExtra("title"));
        assertFalse(enrol.hasExtra("type"));
    }

    @Test
    public void aliRealPersonSdkEnablesAndVerifiesFace() {
        settingsPage(R.id.tv_setting_security_center, SecurityCenterActivity.class);
        waitFor("vendor stored", () -> "ALI_CLOUD".equals(EnterpriseRealPersonSetting.getVendor(app())));
        FaceManagerActivity manager = settingsPage(R.id.tv_setting_face, FaceManagerActivity.class).get();
        click(manager, R.id.chk_face);
        waitFor("real-person prompt", () -> "该账号还没通过实人认证".equals(Phone.toast()));
        dialogClick(R.id.tv_scan_certificate_dialog);
        waitFor("face lock on", () -> lockType() == 3);
        assertTrue(((CheckBox) manager.findViewById(R.id.chk_face)).isChecked());

        click(manager, R.id.rl_experience_face);
        ActivityController<FaceVerifyActivity> trial = Robolectric.buildActivity(FaceVerifyActivity.class,
                next(manager, FaceVerifyActivity.class)).setup();
        click(trial.get(), R.id.img_face_start);
        waitFor("verified", trial.get()::isFinishing);
        assertEquals("人脸验证成功。", Phone.toast());
        trial.pause().stop().destroy();

        passwordFallback(FaceVerifyActivity.class);
    }

    // Signs alice in, opens the home screen's settings page and the screen its row leads to.
    private <T extends Activity> ActivityController<T> settingsPage(int row, Class<T> type) {
        if (home == null) {
            home = Phone.signIn("alice", "Alice123");
            click(home, R.id.rb_setting);
        }
        click(home, row);
        return Robolectric.buildActivity(type, next(home, type)).setup();
    }

    // The screen goes off: the lock screen of the stored lock type opens; a wrong password is
    // refused by the server, the right one unlocks.
    private void passwordFallback(Class<? extends Activity> type) {
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor("lock screen", () -> next(home, type) != null && next(home, type).getIntExtra("type", 0) == 2003);
        Activity lock = Robolectric.buildActivity(type, next(home, type)).setup().get();
        assertEquals(android.view.View.VISIBLE, lock.findViewById(R.id.tv_unrecognize).getVisibility());
        click(lock, R.id.tv_unrecognize);
        TextView password = ShadowDialog.getLatestDialog().findViewById(R.id.authenticate_et_password);
        password.setText("Wrong999");
        dialogClick(R.id.tv_sure_authenticate_dialog);
        waitFor("wrong password refused", () -> app().getString(R.string.psw_incorrect).equals(Phone.toast()));
        password.setText("Alice123");
        dialogClick(R.id.tv_sure_authenticate_dialog);
        waitFor("unlocked", lock::isFinishing);
    }

    // Deletes the enrolled face (confirmed), turns face unlock on; returns the enrolment screen.
    private Intent deleteThenEnable(FaceManagerActivity manager) {
        click(manager, R.id.rl_delete_face);
        dialogClick(R.id.tv_scan_certificate_dialog);
        waitFor("deleted", () -> app().getString(R.string.delete_face_succeed).equals(Phone.toast()));
        click(manager, R.id.chk_face);
        waitFor("enrolment", () -> next(home, FaceCameraActivity.class) != null && next(home, FaceCameraActivity.class).hasExtra("title"));
        return next(home, FaceCameraActivity.class);
    }

    private static int lockType() {
        return new UserLoginAndLockManager(app()).getUserState(IDPUser.getIDPUser(app()).userId).getLockType();
    }

    private static void dialogClick(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        waitFor("dialog tap", () -> true);
    }

}
