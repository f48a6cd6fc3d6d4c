/*
 * Robolectric tests of face unlock, real-name checks and the password fallback, each starting from
 * the signed-in home screen's settings page. Screens are built by hand from the intents the app
 * starts, using ActivityController, and are paused, resumed or destroyed the way the system would.
 * Camera input is synthetic: frame feeds an NV21 checkerboard or stripe pattern into the preview
 * callback, and png makes images on the same grid for the backend's identity record. Results are
 * read from toasts, the latest dialog, stored user state and Phone.admin.
 */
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
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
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
import com.meltera.idp4.service.PushMessageHandleService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import javax.imageio.ImageIO;

import cn.jpush.android.api.JPushInterface;

/** Real-name check, face unlock settings, own face service, Ali real-person SDK. */
public class FaceJobsTest extends JobTest {
    /**
     * Null at the start of each test, since JUnit makes a new instance per test; settingsPage
     * signs in on first use, and later calls reuse the same home screen.
     */
    private IDPMainActivity home;

    @Test
    public void faceUnlockIsTriedDeletedAndEnabledFromSettings() {
        FaceManagerActivity manager = settingsPage(R.id.tv_setting_face, FaceManagerActivity.class).get();
        click(manager, R.id.rl_experience_face);
        // The trial row opens the camera with type 2002; a missing extra would read as
        // getIntExtra's default 0.
        assertEquals(2002, next(manager, FaceCameraActivity.class).getIntExtra("type", 0));
        Intent enrol = deleteThenEnable(manager);
        assertEquals(app().getString(R.string.face_regist), enrol.getStringExtra("title"));
        // The enrolment intent differs from the trial one by its title and by having no type extra
        // at all.
        assertFalse(enrol.hasExtra("type"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // frames go through YuvImage and Bitmap
    @Config(shadows = FaceJobsTest.ShadowYuvImage.class)
    public void faceFramesEnrolVerifyAndFallBackToPassword() {
        ActivityController<FaceManagerActivity> managerScreen = settingsPage(R.id.tv_setting_face, FaceManagerActivity.class);
        FaceManagerActivity manager = managerScreen.get();
        Intent enrolling = deleteThenEnable(manager);
        // The manager is paused while the camera screen runs in front of it, and resumed
        // afterwards so it can show the new state.
        managerScreen.pause();
        ActivityController<FaceCameraActivity> enrol = Robolectric.buildActivity(FaceCameraActivity.class, enrolling).setup();
        Activity camera = enrol.get();
        // Each of the first two matching frames must bring up a progress dialog, face_progress_1
        // and then face_progress_2, whose button is tapped to go on; a third frame then finishes
        // enrolment.
        for (int i = 1; i <= 2; i++) {
            frame(camera, 1);
            String progress = app().getString(i == 1 ? R.string.face_progress_1 : R.string.face_progress_2);
            waitFor("face " + i, () -> progress.equals(Phone.dialogText()));
            dialogClick(R.id.tv_scan_certificate_dialog);
        }
        frame(camera, 1);
        // Enrolment ends with the camera screen finishing and a get_data_success toast.
        waitFor("enrolled", camera::isFinishing);
        assertEquals(app().getString(R.string.get_data_success), Phone.toast());
        // The camera screen is taken through its full teardown, as leaving it would do, before the
        // manager comes back.
        enrol.pause().stop().destroy();
        managerScreen.resume();
        assertTrue(((CheckBox) manager.findViewById(R.id.chk_face)).isChecked());

        click(manager, R.id.rl_experience_face);
        ActivityController<FaceCameraActivity> trial = Robolectric.buildActivity(FaceCameraActivity.class,
                next(manager, FaceCameraActivity.class)).setup();
        Activity verify = trial.get();
        // Stripes (pattern 0) differ from the enrolled checkerboard, so this frame must be refused
        // with verify_failed.
        frame(verify, 0);
        waitFor("other face refused", () -> app().getString(R.string.verify_failed).equals(Phone.dialogText()));
        dialogClick(R.id.tv_scan_certificate_dialog);
        // The enrolled checkerboard must then verify, which finishes the trial screen.
        frame(verify, 1);
        waitFor("same face verified", verify::isFinishing);
        assertEquals(app().getString(R.string.face_success), Phone.toast());
        trial.pause().stop().destroy();

        passwordFallback(FaceCameraActivity.class);
    }

    @Test
    public void aliRealPersonSdkEnablesAndVerifiesFace() {
        settingsPage(R.id.tv_setting_security_center, SecurityCenterActivity.class);
        // Opening the security centre is what stores the real-person vendor; the test waits for
        // the value it expects here.
        waitFor("vendor stored", () -> "ALI_CLOUD".equals(EnterpriseRealPersonSetting.getVendor(app())));
        FaceManagerActivity manager = settingsPage(R.id.tv_setting_face, FaceManagerActivity.class).get();
        // With that vendor, turning face unlock on first asks for the real-person check, shown as
        // a toast, and the dialog's button then completes it.
        click(manager, R.id.chk_face);
        waitFor("real-person prompt", () -> "该账号还没通过实人认证".equals(Phone.toast()));
        dialogClick(R.id.tv_scan_certificate_dialog);
        // Lock type 3 is the face lock that this flow stores.
        waitFor("face lock on", () -> lockType() == 3);
        assertTrue(((CheckBox) manager.findViewById(R.id.chk_face)).isChecked());

        click(manager, R.id.rl_experience_face);
        ActivityController<FaceVerifyActivity> trial = Robolectric.buildActivity(FaceVerifyActivity.class,
                next(manager, FaceVerifyActivity.class)).setup();
        // This screen verifies on a tap of its start button instead of from camera frames.
        click(trial.get(), R.id.img_face_start);
        waitFor("verified", trial.get()::isFinishing);
        assertEquals("人脸验证成功。", Phone.toast());
        trial.pause().stop().destroy();

        passwordFallback(FaceVerifyActivity.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the ID-card photo goes through Bitmap
    public void realNameIsVerifiedThroughSdkAndIdCard() throws Exception {
        ActivityController<SecurityCenterActivity> centre = settingsPage(R.id.tv_setting_security_center, SecurityCenterActivity.class);
        // Here any stored vendor is enough.
        waitFor("real-person setting", () -> EnterpriseRealPersonSetting.getVendor(app()) != null);
        // The user leaves the centre and comes back to it, which then shows the real-name row.
        centre.pause().stop().restart().resume();
        SecurityCenterActivity security = centre.get();
        assertEquals(android.view.View.VISIBLE, security.findViewById(R.id.ll_auth_real_name).getVisibility());
        click(security, R.id.ll_auth_real_name);
        waitFor("not yet verified", () -> "该账号还没通过实人认证".equals(Phone.toast()));
        dialogClick(R.id.tv_scan_certificate_dialog);
        TextView label = security.findViewById(R.id.tv_auth_real_name);
        waitFor("verified", () -> app().getString(R.string.real_name_already).equals(label.getText().toString()));
        // The backend must now record the account as real-name verified.
        assertTrue(Phone.admin("user?account=alice").contains("\"realNameVerified\":true"));

        // png(2) gives vertical stripes, because 2*(y/8) is always even: at x=10, y=20 the cell is
        // 10/8 + 2*(20/8) = 1 + 4 = 5, which is odd, so light. png(1) is the same checkerboard
        // that frame(..., 1) draws.
        byte[] card = png(2), face = png(1);
        // The two-argument admin call gives the backend the account's ID-card and portrait images
        // as Base64 strings in a JSON body.
        Phone.admin("identity?account=alice", "{\"idCard\":\"" + Base64.getEncoder().encodeToString(card)
                + "\",\"portrait\":\"" + Base64.getEncoder().encodeToString(face) + "\"}");
        File portrait = new File(app().getFilesDir(), "face.png");
        // The same checkerboard is saved as the face photo that the OCR screen is given in its
        // image extra.
        Files.write(portrait.toPath(), face);
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added so the OCR screen has one to listen to; the last check shows
        // that its listener is removed on destroy.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<OCRActivity> ocrScreen = Robolectric.buildActivity(OCRActivity.class,
                new Intent(app(), OCRActivity.class).putExtra("image", portrait.getPath())).setup();
        OCRActivity ocr = ocrScreen.get();
        click(ocr, R.id.btn_face_submit);
        // Submitting before any ID card has been read must give this toast.
        assertEquals("请身份证识别得到姓名", Phone.toast());
        click(ocr, R.id.iv_makephoto1);
        // Started activities are skipped until the camera capture intent; the card image is then
        // written to the file its EXTRA_OUTPUT names.
        Intent shot = shadowOf(ocr).getNextStartedActivity();
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(shot.getAction())) {
            shot = shadowOf(ocr).getNextStartedActivity();
        }
        Files.write(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), card);
        // Answering that intent with RESULT_OK makes the screen read the card image that is now in
        // the file.
        shadowOf(ocr).receiveResult(shot, Activity.RESULT_OK, null);
        TextView idNumber = ocr.findViewById(R.id.et_secret_net_app);
        // The ID-number and name fields must be filled in from the card that was read.
        waitFor("ID card read", () -> "110101199001010011".equals(idNumber.getText().toString()));
        assertEquals("Alice Li", ((TextView) ocr.findViewById(R.id.et_username_net_app)).getText().toString());
        click(ocr, R.id.btn_face_submit);
        waitFor("real name verified", ocr::isFinishing);
        assertTrue(IDPUser.getIDPUser(app()).realNameFlag);
        ocrScreen.pause().stop().destroy();
        // Destroying the screen must have removed every sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    // Signs alice in, opens the home screen's settings page and the screen its row leads to.
    private <T extends Activity> ActivityController<T> settingsPage(int row, Class<T> type) {
        // Sign-in and the switch to the settings tab happen once per test; later rows are clicked
        // on the same page.
        if (home == null) {
            home = Phone.signIn("alice", "Alice123");
            click(home, R.id.rb_setting);
        }
        click(home, row);
        // The next started activity of that type is built and set up as a live screen.
        return Robolectric.buildActivity(type, next(home, type)).setup();
    }

    // The screen goes off: the lock screen of the stored lock type opens; a wrong password is
    // refused by the server, the right one unlocks.
    private void passwordFallback(Class<? extends Activity> type) {
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen off must start the lock screen of the stored lock type, marked with type 2003.
        waitFor("lock screen", () -> next(home, type) != null && next(home, type).getIntExtra("type", 0) == 2003);
        Activity lock = Robolectric.buildActivity(type, next(home, type)).setup().get();
        assertEquals(android.view.View.VISIBLE, lock.findViewById(R.id.tv_unrecognize).getVisibility());
        // The unrecognised link is the password fallback; it opens a dialog with a password field.
        click(lock, R.id.tv_unrecognize);
        TextView password = ShadowDialog.getLatestDialog().findViewById(R.id.authenticate_et_password);
        password.setText("Wrong999");
        dialogClick(R.id.tv_sure_authenticate_dialog);
        waitFor("wrong password refused", () -> app().getString(R.string.psw_incorrect).equals(Phone.toast()));
        // A push that comes while the app is locked is kept unread, and handed on again once unlocked.
        while (shadowOf(app()).getNextStartedService() != null) {
            // services started before the push
        }
        String notice = "{\"type\":\"NOTICE\",\"message\":\"Office closed\"}";
        assertTrue(JPushInterface.deliverMessage(app(), notice));
        // With the queue drained, the push's handling service is the next one started, and it is
        // run by hand.
        Robolectric.buildService(PushMessageHandleService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        // While the app is locked, the push is kept as the unread push instead of being shown.
        assertEquals(notice, new UserLoginAndLockManager(app()).getUnreadPush().getMessage());
        password.setText("Alice123");
        dialogClick(R.id.tv_sure_authenticate_dialog);
        waitFor("unlocked", lock::isFinishing);
        // Unlocking must clear the home screen's static unlock flag.
        assertFalse(IDPMainActivity.needUnlockVerify);
        // After unlocking, the kept push must be started again in a service whose message extra is
        // the same JSON.
        assertEquals(notice, shadowOf(app()).getNextStartedService().getStringExtra("message"));
    }

    // Deletes the enrolled face (confirmed), turns face unlock on; returns the enrolment screen.
    private Intent deleteThenEnable(FaceManagerActivity manager) {
        click(manager, R.id.rl_delete_face);
        // The delete is confirmed in the dialog it opens.
        dialogClick(R.id.tv_scan_certificate_dialog);
        waitFor("deleted", () -> app().getString(R.string.delete_face_succeed).equals(Phone.toast()));
        click(manager, R.id.chk_face);
        // Only the enrolment intent carries a title extra, which tells it apart from an earlier
        // trial intent.
        waitFor("enrolment", () -> next(home, FaceCameraActivity.class) != null && next(home, FaceCameraActivity.class).hasExtra("title"));
        return next(home, FaceCameraActivity.class);
    }

    private static int lockType() {
        // Reads the lock type stored for the signed-in user's id.
        return new UserLoginAndLockManager(app()).getUserState(IDPUser.getIDPUser(app()).userId).getLockType();
    }

    // A camera frame (NV21) of a "face": pattern 1 a checkerboard, 0 vertical stripes.
    private static void frame(Activity screen, int pattern) {
        // The screen's private camera field, read by reflection, gives the preview size that the
        // app set.
        Camera camera = ReflectionHelpers.getField(screen, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full-size Y plane followed by a VU plane half that size, so 640x480 needs
        // 640*480*3/2 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Filling with 128 makes the chroma bytes neutral, so only the Y values written below
        // carry the pattern.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Luminance is 40 or 220 by the parity of a cell in an 8x8 grid. At 640x480 with
                // x=100 and y=70, the column is 100*8/640=1 and the row is 70*8/480=1, so pattern
                // 1 gives (1+1)%2=0, dark 40, and pattern 0 gives 1%2=1, light 220.
                nv21[y * size.width + x] = (byte) ((x * 8 / size.width + pattern * (y * 8 / size.height)) % 2 == 0 ? 40 : 220);
            }
        }
        // The frame is delivered to the preview callback the screen registered, as if the camera
        // had produced it.
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    private static byte[] png(int pattern) throws Exception {
        // 64x64 pixels in 8-pixel cells give the same 8x8 grid as frame, in dark 0x303030 and
        // light 0xe0e0e0.
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, (x / 8 + pattern * (y / 8)) % 2 == 0 ? 0x303030 : 0xe0e0e0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** YuvImage's JPEG encoder is native code that Robolectric does not run: the frame's luminance as a grey JPEG. */
    @Implements(YuvImage.class)
    public static class ShadowYuvImage {
        @RealObject
        private YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
            BufferedImage grey = new BufferedImage(real.getWidth(), real.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            // Only the first width*height bytes, the Y plane, are copied, since a byte-grey raster
            // takes exactly one byte per pixel.
            grey.getRaster().setDataElements(0, 0, real.getWidth(), real.getHeight(),
                    Arrays.copyOf(real.getYuvData(), real.getWidth() * real.getHeight()));
            try {
                // ImageIO.write returns false when no JPEG writer is found, and an IOException
                // also gives false; a false return is how compressToJpeg reports failure.
                return ImageIO.write(grey, "jpg", stream);
            } catch (java.io.IOException e) {
                return false;
            }
        }
    }

    private static void dialogClick(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        // The condition is already true, so this waitFor can end at its first check; it follows
        // every tap the helper makes.
        waitFor("dialog tap", () -> true);
    }
}
