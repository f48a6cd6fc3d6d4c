package unnamed;

import android.content.Context;

/**
 * How the company app list is shown: 1 = grid (the default), 4 = list. The app-list page toggles
 * it on CloseEvent(9), and the home menu picks its icon from it.
 */
public class ViewStatePrefs {

    private static final String PREFS = "view_state";
    private static final String KEY = "view_state";

    public static int getViewState(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY, 1);
    }

    public static void setViewState(Context context, int state) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY, state).apply();
    }
}
