/*
 * Saves, checks and clears a gesture pattern through one process-wide instance. A drawn pattern is
 * hashed by hash() and compared with the stored hash, and the presence of that hash is what marks
 * the lock as on.
 */
package com.meltera.idp4.gestureutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keeps the gesture (pattern) lock: only a SHA-256 hash of the pattern is stored, in the
 * "lock_pattern_sp" preferences file. A pattern is the drawn cells' indexes in order, e.g. "0125".
 */
public class LockPatternUtils {

    private static final String SP = "lock_pattern_sp";
    private static final String PATTERN_KEY = "pattern_hash";

    /**
     * Built once with the application context, so the held preferences keep no activity alive.
     * Because getInstance is synchronized, concurrent first calls share one object.
     */
    private static LockPatternUtils instance;

    private final SharedPreferences prefs;

    private LockPatternUtils(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    public static synchronized LockPatternUtils getInstance(Context context) {
        if (instance == null) {
            instance = new LockPatternUtils(context);
        }
        return instance;
    }

    // On while a pattern is saved.
    public boolean isLockEnabled(Context context) {
        return prefs.contains(PATTERN_KEY);
    }

    public void saveLockPattern(String pattern) {
        prefs.edit().putString(PATTERN_KEY, hash(pattern)).apply();
    }

    public boolean checkPattern(String pattern) {
        String saved = prefs.getString(PATTERN_KEY, null);
        // No saved hash or a null pattern gives false; otherwise equal hash strings decide. For
        // example, "0125" matches only if "0125" was saved.
        return saved != null && pattern != null && saved.equals(hash(pattern));
    }

    public void clearLock() {
        prefs.edit().remove(PATTERN_KEY).apply();
    }

    private static String hash(String pattern) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(pattern.getBytes(StandardCharsets.UTF_8));
            // SHA-256 yields 32 bytes, which NO_WRAP encodes as 44 Base64 characters with no
            // trailing newline, so stored and fresh hashes compare as equal strings.
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
