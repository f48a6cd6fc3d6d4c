package unnamed;

/**
 * A string cipher bound to one key, for the master password: CipherUtils' AES (ECB/PKCS5, Base64)
 * under the key given to the constructor. decrypt of null, or of text that does not open, throws.
 */
public class AesCipher {

    private final String key;

    public AesCipher(String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("empty cipher key");
        }
        this.key = key;
    }

    public String encrypt(String plain) {
        String out = CipherUtils.encrypt(plain, key);
        if (out == null) {
            throw new IllegalStateException("encrypt failed");
        }
        return out;
    }

    public String decrypt(String cipherText) {
        String out = CipherUtils.decrypt(cipherText, key);
        if (out == null) {
            throw new IllegalStateException("decrypt failed");
        }
        return out;
    }
}
