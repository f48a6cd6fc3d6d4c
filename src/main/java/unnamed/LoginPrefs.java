package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Login and lock flags in the "login_prefs" preferences. The remember flag (the "locker") is set
 * on every login success and makes the login screen refill the last account; the pending flag
 * marks a demo login waiting on a permission prompt; the login and logout flags record an explicit
 * logout.
 */
public class LoginPrefs {

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("login_prefs", Context.MODE_PRIVATE);
    }

    public static void setLockPending(Context context, boolean pending) {
        prefs(context).edit().putBoolean("lock_pending", pending).apply();
    }

    // The remember (locker) flag.
    public static void setFlag(Context context, boolean on) {
        prefs(context).edit().putBoolean("remember_account", on).apply();
    }

    public static boolean isRememberAccount(Context context) {
        return prefs(context).getBoolean("remember_account", false);
    }

    public static void setLoginFlag(Context context, boolean loggedIn) {
        prefs(context).edit().putBoolean("login_flag", loggedIn).apply();
    }

    public static void setLogoutFlag(Context context, boolean loggedOut) {
        prefs(context).edit().putBoolean("logout_flag", loggedOut).apply();
    }

    // Drops the remember flag and a pending lock.
    public static void clearLock(Context context) {
        prefs(context).edit().remove("remember_account").remove("lock_pending").apply();
    }
}
