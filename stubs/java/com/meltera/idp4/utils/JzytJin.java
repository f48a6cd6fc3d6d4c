package com.meltera.idp4.utils;

/**
 * Stand-in for the native library behind JzytJin (not the real library): the key comes from the
 * system property "idp.cipher.key" or, without it, from a fixed test key. The stand-in server uses
 * this same class, so both sides agree on the key.
 */
public class JzytJin {

    // Test key used when "idp.cipher.key" is not set; 16 characters (an AES-128 key).
    public static final String DEFAULT_KEY = "stand-in-key-16b";

    /** The key for CipherUtils.encrypt/decrypt/process. */
    public String keyFromJNI() {
        return System.getProperty("idp.cipher.key", DEFAULT_KEY);
    }

    /** Turns an authKey into the key for CompanyDecoder; the stand-in returns it unchanged. */
    public String getValueData(String authKey) {
        return authKey;
    }
}
