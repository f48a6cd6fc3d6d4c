package unnamed;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Keeps the photo of the ID card's back side as Base64 JPEG (quality 80) for the identity check
 * that follows the front side's OCR.
 */
public class CardImageHelper {

    // The last back-side photo; null until one is taken.
    private static String backImageBase64;

    public static void handleBackImage(Bitmap backImage) {
        if (backImage == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        backImage.compress(Bitmap.CompressFormat.JPEG, 80, out);
        backImageBase64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
