package com.meltera.certificateloginlibrary.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the certificate-login library's image helper (not the real library).
 */
public class ImageUtils {

    /** The bitmap as Base64 (NO_WRAP) of a JPEG, or null when there is no bitmap or it cannot be compressed. */
    public static String createImgToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
            return null;
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
