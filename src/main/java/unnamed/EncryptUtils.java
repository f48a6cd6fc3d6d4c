package unnamed;

import com.meltera.idp4.utils.JzytJin;

/**
 * Encrypts values kept at rest (the OTP secret in LoginResponse, the gesture and P12 columns of
 * the user database) with CipherUtils under the native key, so they round-trip across restarts.
 * decrypt accepts null and gives null.
 */
public class EncryptUtils {

    public static String encrypt(String plain) {
        return CipherUtils.encrypt(plain, new JzytJin().keyFromJNI());
    }

    public static String decrypt(String cipherText) {
        return CipherUtils.decrypt(cipherText, new JzytJin().keyFromJNI());
    }
}
