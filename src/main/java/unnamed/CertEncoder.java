package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes the (already encrypted) P12 password for storage under "my_cert": Base64, no wrap.
 */
public class CertEncoder {

    public static String encode(String p12Password) {
        if (p12Password == null) {
            return "";
        }
        return Base64.encodeToString(p12Password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
