package com.meltera.idp4.domain;

import android.content.Context;

/**
 * A face the face service found in an image (face_id), and the face-lock on/off preference.
 */
public class Face {

    private static final String SP = "face_lock_sp";
    private static final String ENABLED_KEY = "face_lock_enabled";

    public String face_id;

    public static void enableLock(Context context, boolean enabled) {
        context.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().putBoolean(ENABLED_KEY, enabled).apply();
    }
}
