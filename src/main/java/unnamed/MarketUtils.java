package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MarketUtils {

    /**
     * If no app handles the market link, the error is reported and the user sees nothing.
     */
    public static void openMarket(Context context, String appPackage){
        Uri uri = Uri.parse("market://details?id=" + appPackage);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ErrorReporter.printStackTrace(e);
        }
    }
}
