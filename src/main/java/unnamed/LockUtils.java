/*
 * Routes the current user to the unlock screen that matches their stored lock type, and tears such
 * screens down. openUnlockScreen reads the lock type for the logged-in user and, for each type,
 * either starts the matching activity or, when one is already showing, brings it forward so a
 * second copy is not stacked. closeAllUnlockScreens finishes these screens, and disableAllLocks
 * clears the stored gesture, face and login lock settings.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.meltera.idp4.activity.face.FaceCameraActivity;
import com.meltera.idp4.activity.face.FaceVerifyActivity;
import com.meltera.idp4.activity.finger.UnlockByFingerPrintActivity;
import com.meltera.idp4.activity.gesture.GestureActivity;
import com.meltera.idp4.activity.voice.VoicePrintActivity;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.db.UserLoginAndLockManager;
import com.meltera.idp4.domain.Face;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.domain.UserState;
import com.meltera.idp4.gestureutils.LockPatternUtils;
import com.meltera.idp4.net.response.EnterpriseRealPersonSetting;

public class LockUtils {
    public static void openUnlockScreen(Activity ctx) {
        UserState currUserState = new UserLoginAndLockManager(ctx)
                .getUserState(IDPUser.getIDPUser(MelteRaApplication.getAppContext()).userId);
        // Types 1 to 4 choose the gesture, fingerprint, face and voice-print screens; any other
        // value, such as 0, matches no case and nothing opens.
        switch (currUserState.getLockType()) {
            case 1:  // gesture lock
                if (!GestureActivity.isShowing() && currUserState.getLockType() == 1) {
                    startGestureActivity(ctx);
                } else {
                    GestureActivity.bringToFront();
                }
                break;
            case 2: // finger lock
                if (!UnlockByFingerPrintActivity.isShowing() && currUserState.getLockType() == 2) {
                    Intent intent = new Intent(ctx, UnlockByFingerPrintActivity.class);
                    ctx.startActivity(intent);
                    LogUtils.logInfo("LockUtils", "指纹解锁");
                } else {
                    UnlockByFingerPrintActivity.bringToFront();
                }
                break;
            case 3:  // face lock
                // The vendor setting picks the face screen: ALI_CLOUD in any letter case uses
                // FaceVerifyActivity, and anything else uses FaceCameraActivity; the same choice
                // governs the showing check, the start and the bring-to-front.
                String vendor = EnterpriseRealPersonSetting.getVendor(ctx);
                boolean faceShowing = "ALI_CLOUD".equalsIgnoreCase(vendor) ? FaceVerifyActivity.isShowing() : FaceCameraActivity.isShowing();
                if (!faceShowing && currUserState.getLockType() == 3) {
                    LogUtils.logInfo("LockUtils", "人脸解锁");
                    if ("ALI_CLOUD".equalsIgnoreCase(vendor)) {
                        // Both face screens get the user id mapped through AccountIdUtil.toFaceId
                        // and are started without expecting a result.
                        FaceVerifyActivity.startWithoutResult(ctx, AccountIdUtil.toFaceId(IDPUser.getIDPUser(ctx).userId));
                    } else {
                        FaceCameraActivity.startNoResult(ctx, AccountIdUtil.toFaceId(IDPUser.getIDPUser(ctx).userId));
                    }
                } else {
                    if ("ALI_CLOUD".equalsIgnoreCase(vendor)) {
                        FaceVerifyActivity.bringToFront();
                    } else {
                        FaceCameraActivity.bringToFront();
                    }
                }
                break;
            case 4:
                if (!VoicePrintActivity.isShowing() && currUserState.getLockType() == 4) {
                    // The voice id is the mapped user id with jz put in front.
                    VoicePrintActivity.start(ctx, "jz" + AccountIdUtil.toVoiceId(IDPUser.getIDPUser(ctx).userId));
                    LogUtils.logInfo("LockUtils", "声纹解锁");
                } else {
                    VoicePrintActivity.bringToFront();
                }
                break;
        }
    }

    private static void startGestureActivity(Activity ctx) {
        Intent intent = new Intent(ctx, GestureActivity.class);
        ctx.startActivity(intent);
    }

    public static void closeAllUnlockScreens() {
        UnlockByFingerPrintActivity.finishInstance();
        GestureActivity.finishInstance();
        // Only the face screen for the current vendor is finished, matching the one
        // openUnlockScreen would have opened.
        if ("ALI_CLOUD".equalsIgnoreCase(EnterpriseRealPersonSetting.getVendor(MelteRaApplication.getAppContext()))) {
            FaceVerifyActivity.finishInstance();
        } else {
            FaceCameraActivity.finishInstance();
        }
        VoicePrintActivity.finishInstance();
    }

    /**
     * Clears the gesture pattern, turns off the face lock flag and clears the lock stored in login
     * preferences.
     */
    public static void disableAllLocks(Context ctx) {
        LockPatternUtils.getInstance(ctx).clearLock();
        Face.enableLock(ctx, false);
        LoginPrefs.clearLock(ctx);
    }
}
