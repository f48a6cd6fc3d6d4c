/*
 * Reads the activity's current display metrics to give its width and height in pixels.
 */
package unnamed;

import android.app.Activity;

/**
 * Screen size in pixels.
 */
public class ScreenUtils {

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }
}
