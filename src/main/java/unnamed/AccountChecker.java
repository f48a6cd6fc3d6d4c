package unnamed;

import android.text.TextUtils;

/**
 * Compares the user who just logged in with the one stored before. compare() is SAME_USER (0)
 * when they are one user, NEW_USER (1) when the device had no user or another one, which is the
 * case that needs the user's certificate downloaded.
 */
public class AccountChecker {

    public static final int SAME_USER = 0;
    public static final int NEW_USER = 1;

    private final String newUserId;
    private final String previousUserId;

    public AccountChecker(String newUserId, String previousUserId) {
        this.newUserId = newUserId;
        this.previousUserId = previousUserId;
    }

    public int compare() {
        if (TextUtils.isEmpty(previousUserId) || !previousUserId.equals(newUserId)) {
            return NEW_USER;
        }
        return SAME_USER;
    }
}
