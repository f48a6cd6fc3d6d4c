package unnamed;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stops the ETAS fingerprint sensor: its device handle is closed, which ends any scan.
 */
public class EtasUtils {

    public static void stop(Context context, Object deviceHandle) {
        if (deviceHandle instanceof Closeable) {
            try {
                ((Closeable) deviceHandle).close();
            } catch (IOException e) {
                ErrorReporter.report(e);
            }
        }
    }
}
