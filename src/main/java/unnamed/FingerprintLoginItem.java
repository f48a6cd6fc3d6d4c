package unnamed;

import android.app.Activity;

/**
 * The fingerprint row (lock type 2): selected directly; the fingerprint unlock screen checks the
 * finger when the app is next unlocked.
 */
public class FingerprintLoginItem extends FaceVerifyCallbacks {

    public FingerprintLoginItem(String title, boolean selected, boolean enabled, Activity activity) {
        super(title, selected, enabled, activity);
    }

    @Override
    public int getType() {
        return 2;
    }
}
