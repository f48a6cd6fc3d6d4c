package unnamed;

import java.util.Locale;

/**
 * Checks a typed TOTP secret is Base32: letters A-Z and digits 2-7, in either case, with optional
 * "=" padding at the end. Spaces and dashes are ignored, and 1/0 read as I/O (SecretUtils).
 */
public class SecretValidator {

    public static boolean isValid(String secret) {
        if (secret == null) {
            return false;
        }
        String s = SecretUtils.normalizeSecret(secret.replace(" ", "").replace("-", "").toUpperCase(Locale.US));
        return s.matches("[A-Z2-7]+=*");
    }
}
