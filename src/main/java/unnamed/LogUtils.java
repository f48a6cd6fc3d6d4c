package unnamed;

/**
 * Logging is disabled: both methods do nothing.
 */
public class LogUtils {
    /**
     * Calls cost nothing beyond building the message string.
     */
    public static void logInfo(String tag, String msg) {
    }

    public static void logError(String tag, String msg) {
    }
}
