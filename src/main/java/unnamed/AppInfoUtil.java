package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.utils.JzytJin;

/**
 * App, device and UI helpers, and the one "secure client" decision: requests to the company go
 * through the TLS client with the auth and app interceptors only when the bound company host is
 * https; a plain http host gets a plain client.
 */
public class AppInfoUtil {

    // Degrees past a 45-degree boundary before the smoothed orientation flips.
    private static final int ORIENTATION_HYSTERESIS = 5;

    public static boolean needsInterceptors(Context context) {
        String host = CompanyConfig.getHttpUrl(context);
        return host != null && host.toLowerCase().startsWith("https://");
    }

    // Version name of this build, or null when it cannot be read.
    public static String getClientVersion() {
        return AppUtils.getVersionName(MelteRaApplication.getAppContext());
    }

    // "13812345678" -> "138****5678"; shorter numbers are shown as they are.
    public static String maskPhone(String phone) {
        if (phone == null || phone.length() < 7) {
            return phone == null ? "" : phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /**
     * The logout wipe of the local session: the logged-in and demo flags. The company binding
     * stays, so a logged-out user lands on the login screen; tokens are deleted by the caller.
     */
    public static void clearAppInfo(Context context) {
        CertStatusStore.putBoolean(context, CertStatusStore.LOGIN_STATE, false);
        CertStatusStore.putBoolean(context, "DemoLogin", false);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Rounds a sensor orientation to 0/90/180/270, keeping the previous value until the new one is
     * ORIENTATION_HYSTERESIS degrees past the boundary between them.
     */
    public static int smoothOrientation(int orientation, int previous) {
        boolean change;
        if (previous == OrientationEventListener.ORIENTATION_UNKNOWN) {
            change = true;
        } else {
            int dist = Math.abs(orientation - previous);
            dist = Math.min(dist, 360 - dist);
            change = dist >= 45 + ORIENTATION_HYSTERESIS;
        }
        if (change) {
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return previous;
    }

    // The display rotation in degrees.
    public static int getDisplayRotation(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    // The master-password cipher key: the native key.
    public static String getCipherKey(Context context) {
        return new JzytJin().keyFromJNI();
    }
}
