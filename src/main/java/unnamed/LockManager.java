package unnamed;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.widget.Toast;

/**
 * Fingerprint helpers for the certificate login: the system FingerprintManager (API 23+, else
 * null) and the messages for its error and help codes. The "locker on" flag is LoginPrefs'.
 */
public class LockManager {

    public static FingerprintManager getFingerprintManager(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    // A cancelled scan says nothing; lockouts and other errors are toasted.
    public static void showAuthError(int errCode, Activity activity) {
        if (activity == null || errCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            return;
        }
        String message;
        if (errCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                || errCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
            message = "指纹验证失败次数过多，请稍后再试";
        } else {
            message = "指纹验证出错(" + errCode + ")";
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    public static void showAuthHelp(int helpCode, Activity activity) {
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, "请重新按压指纹", Toast.LENGTH_SHORT).show();
    }

    // For logging: whether the locker is on.
    public static String getStatus(Context context) {
        return "lockerOn=" + LoginPrefs.isRememberAccount(context);
    }
}
