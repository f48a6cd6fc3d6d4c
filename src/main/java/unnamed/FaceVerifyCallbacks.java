package unnamed;

import android.app.Activity;

import com.meltera.idp4.db.UserLoginAndLockManager;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.domain.UserState;

import java.util.List;

/**
 * One unlock method in the security centre's password-free list (gesture, fingerprint, face).
 * Its type is the stored lock type: 1 gesture, 2 fingerprint, 3 face; 0 means none. Selecting an
 * item stores its type for the user and clears the others; selecting the chosen one turns the lock
 * off. Items that need proof first (needVerify) run verify, and the screen refreshes after it.
 */
public abstract class FaceVerifyCallbacks {

    /**
     * Result of a verification started by verify.
     */
    public interface FaceVerifyCallback {
        void onSuccess();

        void onCancel();
    }

    protected final String title;
    protected boolean selected;
    protected final boolean enabled;
    protected final Activity activity;

    protected FaceVerifyCallbacks(String title, boolean selected, boolean enabled, Activity activity) {
        this.title = title;
        this.selected = selected;
        this.enabled = enabled;
        this.activity = activity;
    }

    public abstract int getType();

    // Only items whose check must pass before they are switched on say true.
    public boolean needVerify() {
        return false;
    }

    public void verify(FaceVerifyCallback callback) {
        callback.onSuccess();
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Makes the item of this type the one selected in items (or none, if it already was) and
     * stores that lock type for the logged-in user, keeping the stored gesture.
     */
    public void select(int type, List<FaceVerifyCallbacks> items) {
        int lockType = selected ? 0 : type;
        for (FaceVerifyCallbacks item : items) {
            item.selected = lockType != 0 && item.getType() == lockType;
        }
        String userId = IDPUser.getIDPUser(activity).userId;
        UserLoginAndLockManager manager = new UserLoginAndLockManager(activity);
        UserState state = manager.getUserState(userId);
        manager.saveLockAndGesture(userId, lockType, state.getGesture() == null ? "" : state.getGesture());
    }
}
