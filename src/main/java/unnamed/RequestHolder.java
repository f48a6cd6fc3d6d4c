package unnamed;

import com.android.volley.Request;

/**
 * Hands a screen the in-flight request RequestTracker recorded last, for cancelling on exit.
 */
public class RequestHolder {

    public Request<?> getRequest() {
        return RequestTracker.latest;
    }
}
