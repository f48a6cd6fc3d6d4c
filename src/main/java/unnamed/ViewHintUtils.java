package unnamed;

import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * A short hint shown near the bottom of the given view's window.
 */
public class ViewHintUtils {

    public static void show(View anchor, int resId) {
        Toast toast = Toast.makeText(anchor.getContext(), resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, anchor.getHeight() / 8);
        toast.show();
    }
}
