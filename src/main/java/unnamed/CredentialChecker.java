package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.meltera.idp4.R;

/**
 * Last check before a login request: paths that reach the login without the form's own checks
 * (retries after another device's approval, logins started from other screens) still need a user
 * name and a password or code. On false the reason has been shown.
 */
public class CredentialChecker {

    public static boolean check(Context context, String username, String secret) {
        if (TextUtils.isEmpty(username == null ? null : username.trim())) {
            ToastUtils.show(context, R.string.account_empty);
            return false;
        }
        if (TextUtils.isEmpty(secret == null ? null : secret.trim())) {
            ToastUtils.show(context, R.string.password_empty);
            return false;
        }
        return true;
    }
}
