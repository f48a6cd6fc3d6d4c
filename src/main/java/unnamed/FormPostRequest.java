package unnamed;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;

import java.util.Map;

/**
 * Volley POST of form-encoded params (face detection), parsed with Gson into T. Replies and errors
 * are handled as in JsonPostRequest.
 */
public class FormPostRequest<T> extends GetRequest<T> {

    private final Map<String, String> params;

    public FormPostRequest(String url, Class<T> type, Map<String, String> params,
                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, type, listener, errorListener);
        this.params = params;
        // Sent once, as JsonPostRequest.
        setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    // Volley form-encodes these into the body.
    @Override
    protected Map<String, String> getParams() {
        return params;
    }
}
