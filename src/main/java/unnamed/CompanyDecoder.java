package unnamed;

/**
 * Opens the encrypted {authKey, info} payloads of company QR codes and server replies. The key is
 * what the caller derived from authKey (JzytJin.getValueData for server replies and 8-character QR
 * keys, else authKey itself); the cipher is CipherUtils' (AES/ECB/PKCS5Padding, Base64). Gives null
 * when the payload does not open. No android.* here, so the stand-in server shares it.
 */
public class CompanyDecoder {

    public static String decode(String info, String key) {
        return CipherUtils.decrypt(info, key);
    }
}
