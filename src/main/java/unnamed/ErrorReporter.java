package unnamed;

import android.util.Log;

import java.io.PrintWriter;

/**
 * Reports handled exceptions to the log, and writes stack traces for the crash log.
 */
public class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    public static void report(Throwable e) {
        Log.w(TAG, String.valueOf(e), e);
    }

    public static void printStackTrace(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    // The trace of e and of each cause, as Throwable.printStackTrace writes it.
    public static void writeStackTrace(Throwable e, PrintWriter writer) {
        e.printStackTrace(writer);
        writer.flush();
    }
}
