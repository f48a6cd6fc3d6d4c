/*
 * Holds the master password in a static cache backed by the master_password preferences, where it
 * is stored encrypted with a cipher keyed by AppInfoUtil.getCipherKey. A separate expiry time,
 * kept both in memory and under mpTime, lets refreshExpireTime schedule the password to be
 * forgotten after the clear_time span, and isPasswordExpired clears it once that moment passes.
 * Reads and writes of the cached password run under the lock object.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.meltera.idp4.domain.User;

public class MasterPasswordUtil {

    /**
     * Once non-null, getMasterPassword returns this without touching preferences; null makes the
     * next call decrypt the stored value.
     */
    private static String masterPassword;
    /**
     * Zero marks the value as not yet read from preferences.
     */
    private static long expireTime;
    private static AesCipher defaultCipher;
    private static AesCipher cipherWithPassword;
    private static Object lock = new Object();

    public static SharedPreferences getPasswordPrefs(Context context) {
        return context.getSharedPreferences("master_password", Context.MODE_PRIVATE);
    }

    /**
     * Built once and reused; if creation throws, null is returned and the next call tries again.
     */
    public static AesCipher getDefaultCipher(Context context) {
        if (defaultCipher != null) {
            return defaultCipher;
        }
        try {
            String cipherKey = AppInfoUtil.getCipherKey(context);
            defaultCipher = new AesCipher(cipherKey);
        } catch (Exception e) {
            LogUtils.logError("MasterPasswordUtil", e.getMessage());
        }
        return defaultCipher;
    }

    /**
     * The given mac string is the key, here and in decryptPassword; any failure returns null
     * instead of throwing.
     */
    public static String encryptPassword(String password, String mac) {
        try {
            AesCipher cipher = new AesCipher(mac);
            return cipher.encrypt(password);
        } catch (Exception e) {
            LogUtils.logError("MasterPasswordUtil", e.getMessage());
            return null;
        }
    }

    public static String decryptPassword(String password, String mac) {
        try {
            AesCipher cipher = new AesCipher(mac);
            return cipher.decrypt(password);
        } catch (Exception e) {
            LogUtils.logError("MasterPasswordUtil", e.getMessage());
            return null;
        }
    }

    /**
     * Returns true at once when User.isNeedMaster is false; otherwise it reloads through
     * getMasterPassword and treats null or empty as invalid.
     */
    public static boolean hasValidMasterPassword(Context context) {
        synchronized (lock) {
            if(!User.isNeedMaster(context)){
                return true;
            }
            masterPassword = getMasterPassword(context);
            return !TextUtils.isEmpty(masterPassword);
        }
    }

    public static void setMasterPassword(Context context, String password) {
        synchronized (lock) {
            masterPassword = password;
            // Clearing writes null for the stored entry, which SharedPreferences treats as
            // removing the key; the write happens only if a value is present.
            if (TextUtils.isEmpty(password)) {
                SharedPreferences prefs = context.getSharedPreferences("master_password", Context.MODE_PRIVATE);
                String encryptedPassword = prefs.getString("masterPassword", null);
                if (!TextUtils.isEmpty(encryptedPassword)) {
                    prefs.edit().putString("masterPassword", null).apply();
                }
                cipherWithPassword = null;
            } else {
                try {
                    // If the default cipher could not be built, encrypt throws here, the catch
                    // logs it, and the password stays only in memory.
                    AesCipher cipher = getDefaultCipher(context);
                    String encrypted = cipher.encrypt(password);
                    context.getSharedPreferences("master_password", Context.MODE_PRIVATE).edit().putString("masterPassword", encrypted).apply();

                    cipherWithPassword = null;
                } catch (Exception e) {
                    LogUtils.logError("MasterPasswordUtil", e.getMessage());
                }
            }
        }
    }

    public static String getMasterPassword(Context context) {
        synchronized (lock) {
            try {
                if (masterPassword == null) {
                    String encryptedPassword = context.getSharedPreferences("master_password", Context.MODE_PRIVATE).getString("masterPassword", null);
                    AesCipher cipher = getDefaultCipher(context);
                    // Decryption happens only on a cache miss; any exception leaves the cache
                    // null, so the next call tries again.
                    masterPassword = cipher.decrypt(encryptedPassword);
                }
            } catch (Exception e) {
                masterPassword = null;
                LogUtils.logError("MasterPasswordUtil", e.getMessage());
            } finally {
                return masterPassword;
            }
        }
    }

    private static boolean isPasswordExpired(Context context) {
        synchronized (lock) {
            long expireTime = getExpireTime(context);
            // The default expiry is Long.MAX_VALUE, so without a saved time the password never
            // counts as expired.
            boolean expired = expireTime < System.currentTimeMillis();
            if (!expired) {
                return false;
            }
            clearMasterPassword(context);
            return true;
        }
    }

    private static void saveExpireTime(Context context, long time) {
        synchronized (lock) {
            context.getSharedPreferences("master_password", Context.MODE_PRIVATE).edit().putLong("mpTime", time).apply();
            expireTime = time;
        }
    }

    private static long getExpireTime(Context context) {
        if (expireTime == 0) {
            expireTime = context.getSharedPreferences("master_password", Context.MODE_PRIVATE).getLong("mpTime", Long.MAX_VALUE);
        }
        return expireTime;
    }

    public static void clearMasterPassword(Context context) {
        MasterPasswordUtil.setMasterPassword(context, null);
    }

    /**
     * Does nothing when no valid password exists; otherwise the deadline is now plus the clear
     * time, for example now + 28,800,000 ms with the 8-hour default.
     */
    public static void refreshExpireTime(Context context) {
        if (!MasterPasswordUtil.hasValidMasterPassword(context)) {
            return;
        }
        long clearTime = MasterPasswordUtil.getClearTime(context);
        long aliveTime = System.currentTimeMillis() + clearTime;
        MasterPasswordUtil.saveExpireTime(context, aliveTime);
        LogUtils.logInfo("MasterPasswordUtil", "master password survive time is:" + aliveTime);
    }

    public static void cancelClearMasterPassword(Context context) {
        // The expiry check runs first, so a deadline that has already passed still clears the
        // password before expiry is switched off.
        MasterPasswordUtil.isPasswordExpired(context);
        MasterPasswordUtil.saveExpireTime(context, Long.MAX_VALUE);
        LogUtils.logInfo("MasterPasswordUtil", "cancel clear master password");
    }

    public static long getClearTime(Context context) {
        // 1000 * 60 * 60 * 8 = 28,800,000 ms, which fits in an int before widening to long.
        return context.getSharedPreferences("master_password", Context.MODE_PRIVATE).getLong("clear_time", 1000 * 60 * 60 * 8); // 8 小时
    }
}
