package unnamed;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Maps the IDP user id to the ids of the face service (the MD5 of the user id, 32 hex digits) and
 * of the voice-print engine (its first 16 hex digits; callers put "jz" in front). A null id maps
 * as "".
 */
public class AccountIdUtil {

    public static String toFaceId(String userId) {
        return md5Hex(userId == null ? "" : userId);
    }

    public static String toVoiceId(String userId) {
        return toFaceId(userId).substring(0, 16);
    }

    private static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
