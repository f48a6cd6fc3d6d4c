package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * The notification of the APK update download: progress while it runs, then done or failed. On
 * Android 8+ it posts to its own "download" channel.
 */
public class DownloadNotifier {

    // The id of the download notification while a download runs, else 0; the optional-update
    // dialog is offered only while it is 0.
    public static int downloadId;

    // Notification 1 is the push notification.
    private static final int NOTIFICATION_ID = 2;
    private static final String CHANNEL_ID = "download";

    private Context context;
    private NotificationManager manager;
    private NotificationCompat.Builder builder;

    public void init(Context context, int iconRes) {
        this.context = context.getApplicationContext();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(com.meltera.idp4.R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        builder = new NotificationCompat.Builder(this.context, CHANNEL_ID)
                .setSmallIcon(iconRes)
                .setContentTitle(context.getString(com.meltera.idp4.R.string.app_name))
                .setContentText("Downloading")
                .setOngoing(true)
                .setProgress(100, 0, false);
        downloadId = NOTIFICATION_ID;
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public void updateProgress(int max, int progress) {
        builder.setProgress(max, progress, false).setContentText("Downloading " + progress + "%");
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    // Tapping the finished notification opens the APK's address.
    public void showComplete(String url) {
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        builder.setProgress(0, 0, false).setOngoing(false).setAutoCancel(true)
                .setContentText("Download complete")
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
        manager.notify(NOTIFICATION_ID, builder.build());
        downloadId = 0;
    }

    public void showFailed() {
        builder.setProgress(0, 0, false).setOngoing(false).setAutoCancel(true).setContentText("Download failed");
        manager.notify(NOTIFICATION_ID, builder.build());
        downloadId = 0;
    }
}
