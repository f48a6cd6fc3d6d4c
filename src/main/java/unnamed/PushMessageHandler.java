package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.meltera.idp4.R;
import com.meltera.idp4.activity.face.FaceCameraActivity;
import com.meltera.idp4.activity.face.FaceVerifyActivity;
import com.meltera.idp4.activity.finger.UnlockByFingerPrintActivity;
import com.meltera.idp4.activity.gesture.GestureActivity;
import com.meltera.idp4.activity.main.IDPMainActivity;
import com.meltera.idp4.activity.voice.VoicePrintActivity;
import com.meltera.idp4.db.UserLoginAndLockManager;
import com.meltera.idp4.domain.PushInfo;
import com.meltera.idp4.domain.push.PushBaseMessage;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts on one push message by its type:
 * "DEVICE_AUTH_APPROVED" / "DEVICE_AUTH_REJECTED" (the main device's answer to this device's login)
 * become the local broadcasts "other_device_login_action" / "other_device_login_REJECT" that the
 * waiting login screens listen for; any other message is a notice, shown as notification 1 with a
 * "new notice" mark on the home screen (CloseEvent(6)).
 * While an unlock screen is up the message is only kept unread in push_show_table with
 * notification 1; the unlock screens hand it back here after unlocking (if under 30 s old).
 */
public class PushMessageHandler {

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "push";

    // PushInfo types: 1 device authorisation, 2 notice.
    private static final int TYPE_DEVICE_AUTH = 1;
    private static final int TYPE_NOTICE = 2;

    private final PushBaseMessage message;
    private final String raw;

    private PushMessageHandler(PushBaseMessage message, String raw) {
        this.message = message;
        this.raw = raw;
    }

    public static PushMessageHandler create(PushBaseMessage parsed, String raw) {
        return new PushMessageHandler(parsed, raw);
    }

    public void handle(Context context) {
        if (raw == null) {
            return;
        }
        String type = message == null ? null : message.getType();
        boolean deviceAuth = "DEVICE_AUTH_APPROVED".equals(type) || "DEVICE_AUTH_REJECTED".equals(type);
        boolean locked = UnlockByFingerPrintActivity.isShowing() || GestureActivity.isShowing()
                || FaceCameraActivity.isShowing() || FaceVerifyActivity.isShowing() || VoicePrintActivity.isShowing();
        String text = message != null && message.getMessage() != null ? message.getMessage() : raw;
        store(context, deviceAuth ? TYPE_DEVICE_AUTH : TYPE_NOTICE, !locked);
        if (locked) {
            notify(context, text);
            return;
        }
        if ("DEVICE_AUTH_APPROVED".equals(type)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("other_device_login_action"));
        } else if ("DEVICE_AUTH_REJECTED".equals(type)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("other_device_login_REJECT"));
        } else {
            notify(context, text);
            EventBus.getDefault().post(new CloseEvent(6));
        }
    }

    private void store(Context context, int type, boolean read) {
        PushInfo info = new PushInfo();
        info.setType(type);
        info.setMessage(raw);
        info.setRead(read ? 1 : 0);
        info.setDatetime(String.valueOf(System.currentTimeMillis()));
        new UserLoginAndLockManager(context).savePushInfo(info);
    }

    // Notification 1, opening the home screen.
    private static void notify(Context context, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, IDPMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.app_logo)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}
