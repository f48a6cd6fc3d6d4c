package unnamed;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

/**
 * Volley POST of form-encoded params (face detection), parsed with Gson into T. Replies and errors
 * are handled as in JsonPostRequest.
 */
public class FormPostRequest<T> extends Request<T> {

    private final Class<T> type;
    private final Map<String, String> params;
    private final Response.Listener<T> listener;

    public FormPostRequest(String url, Class<T> type, Map<String, String> params,
                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.type = type;
        this.params = params;
        this.listener = listener;
        // Sent once, as JsonPostRequest.
        setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    // Volley form-encodes these into the body.
    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        return JsonPostRequest.parse(response, type);
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(JsonPostRequest.toError(error));
    }
}
