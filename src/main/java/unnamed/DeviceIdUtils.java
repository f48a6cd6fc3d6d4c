package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.meltera.idp4.application.MelteRaApplication;

import java.util.UUID;

import cn.jpush.android.api.JPushInterface;

/**
 * Device identifiers sent to the server: the device id is the JPush registration id ("" until
 * push has registered), the fallback id stands in for a missing SIM subscriber id and is made once
 * per install, and the device info names the phone for PKI requests.
 */
public class DeviceIdUtils {

    // Registers with push so the device id exists before the first request that sends it.
    public static void init() {
        JPushInterface.init(MelteRaApplication.getAppContext());
    }

    public static String getDeviceId() {
        return JPushInterface.getRegistrationID(MelteRaApplication.getAppContext());
    }

    // A random id kept in "device_id" preferences for the life of the install.
    public static String getFallbackId() {
        SharedPreferences prefs = MelteRaApplication.getAppContext()
                .getSharedPreferences("device_id", Context.MODE_PRIVATE);
        String id = prefs.getString("fallback_id", null);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("fallback_id", id).apply();
        }
        return id;
    }

    public static String getDeviceInfo() {
        return Build.BRAND + " " + Build.MODEL;
    }
}
