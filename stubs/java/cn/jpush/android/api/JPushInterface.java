package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltera.idp4.service.PushMessageHandleService;

import java.util.UUID;

/**
 * Stand-in for the JPush SDK's JPushInterface (not the real SDK): it keeps, per install, the push
 * switch and a registration id in SharedPreferences, and delivers a message to the app the way
 * JPush's receiver would hand it over (PushMessageHandleService.enqueue) while push is on.
 */
public class JPushInterface {

    private static final String PREFS = "jpush_stand_in";
    // true after stopPush until resumePush; messages are dropped while stopped
    private static final String KEY_STOPPED = "push_stopped";
    // made once on the first init/resumePush and kept for the life of the install
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Starts the push service: registers the install if it has no registration id yet. */
    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getString(KEY_REGISTRATION_ID, "").isEmpty()) {
            prefs.edit().putString(KEY_REGISTRATION_ID, UUID.randomUUID().toString().replace("-", "")).apply();
        }
    }

    /** The install's registration id, or "" while the install is not registered. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    /** Turns push on again (and registers the install if needed). */
    public static void resumePush(Context context) {
        init(context);
        prefs(context).edit().putBoolean(KEY_STOPPED, false).apply();
    }

    /** Turns push off; the registration id is kept. */
    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean(KEY_STOPPED, true).apply();
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean(KEY_STOPPED, false);
    }

    /**
     * Delivers a custom message as JPush would: dropped while push is stopped or the install is not
     * registered, otherwise handed to PushMessageHandleService. Returns whether it was delivered.
     */
    public static boolean deliverMessage(Context context, String message) {
        if (isPushStopped(context) || getRegistrationID(context).isEmpty()) {
            return false;
        }
        PushMessageHandleService.enqueue(context, message);
        return true;
    }
}
