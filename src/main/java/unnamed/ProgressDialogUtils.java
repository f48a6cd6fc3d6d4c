package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * One global loading dialog (shown over an Activity, closed from any screen or callback), and the
 * helper that turns a request address into the URL to call.
 */
public class ProgressDialogUtils {

    // The dialog on screen, or null; only one exists at a time.
    private static ProgressDialog dialog;

    public static void show(final Context context) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismiss();
                dialog = new ProgressDialog(context);
                dialog.setCancelable(false);
                dialog.setMessage(context.getString(com.meltera.idp4.R.string.label_loading));
                dialog.show();
            }
        });
    }

    public static void dismiss() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                // The window went away with its activity.
            }
            dialog = null;
        }
    }

    public static boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * The URL to request: absolute URLs unchanged, a path ("/...") on the current server base
     * (ApiConfig.baseUrl), a bare host given "http://". Null, or a path with no base, gives "".
     */
    public static String formatUrl(String url) {
        if (url == null) {
            return "";
        }
        url = url.trim();
        if (url.isEmpty() || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        if (url.startsWith("/")) {
            String base = ApiConfig.baseUrl == null ? "" : ApiConfig.baseUrl;
            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            return base.isEmpty() ? "" : base + url;
        }
        return "http://" + url;
    }
}
