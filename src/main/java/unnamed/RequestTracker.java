package unnamed;

import com.android.volley.Request;

/**
 * Remembers the Volley request a screen sent last, so it can still be cancelled when the screen
 * goes away (see RequestHolder).
 */
public class RequestTracker {

    // The last request passed to track; replaced by the next one.
    static Request<?> latest;

    public static void track(Request<?> request) {
        latest = request;
    }
}
