package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The installed version code of the app (0 if the package cannot be read).
 */
public class AppVersionUtils {

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
