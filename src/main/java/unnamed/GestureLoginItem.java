package unnamed;

import android.app.Activity;

/**
 * The gesture row (lock type 1): selected directly; the gesture screen asks for a pattern when
 * the app is next unlocked.
 */
public class GestureLoginItem extends FaceVerifyCallbacks {

    public GestureLoginItem(String title, boolean selected, boolean enabled, Activity activity) {
        super(title, selected, enabled, activity);
    }

    @Override
    public int getType() {
        return 1;
    }
}
