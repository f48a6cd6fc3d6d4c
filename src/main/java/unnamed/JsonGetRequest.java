package unnamed;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

/**
 * Volley GET with the given headers (the bearer header), parsed with Gson into T. Replies and
 * errors are handled as in JsonPostRequest.
 */
public class JsonGetRequest<T> extends Request<T> {

    private final Class<T> type;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;

    public JsonGetRequest(String url, Class<T> type, Map<String, String> headers,
                          Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.type = type;
        this.headers = headers;
        this.listener = listener;
    }

    /**
     * queue is the one the caller adds this request to; the request does not add itself.
     */
    public JsonGetRequest(String url, Class<T> type, Map<String, String> headers,
                          Response.Listener<T> listener, Response.ErrorListener errorListener, RequestQueue queue) {
        this(url, type, headers, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers == null ? new HashMap<String, String>() : headers;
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
