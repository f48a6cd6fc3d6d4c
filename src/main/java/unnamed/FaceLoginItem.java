package unnamed;

import android.app.Activity;

import com.meltera.idp4.activity.face.FaceCameraActivity;
import com.meltera.idp4.activity.face.FaceVerifyActivity;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.net.response.EnterpriseRealPersonSetting;

/**
 * The face row (lock type 3). Switching it on needs a face check first, on the screen of the
 * enterprise's vendor ("ALI_CLOUD": FaceVerifyActivity, else FaceCameraActivity); that screen
 * stores lock type 3 when the check passes. Switching it off needs no check.
 */
public class FaceLoginItem extends FaceVerifyCallbacks {

    public FaceLoginItem(String title, boolean selected, boolean enabled, Activity activity) {
        super(title, selected, enabled, activity);
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public boolean needVerify() {
        return !selected;
    }

    @Override
    public void verify(FaceVerifyCallback callback) {
        String faceUserId = AccountIdUtil.toFaceId(IDPUser.getIDPUser(activity).userId);
        if ("ALI_CLOUD".equalsIgnoreCase(EnterpriseRealPersonSetting.getVendor(activity))) {
            FaceVerifyActivity.startFromChangeSecurity(activity, faceUserId, callback);
        } else {
            FaceCameraActivity.startForChangeSecurity(activity, faceUserId, callback);
        }
    }
}
