package unnamed;

import com.android.volley.RequestQueue;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Volley GET with the given headers (the bearer header), parsed with Gson into T. Replies and
 * errors are handled as in JsonPostRequest.
 */
public class JsonGetRequest<T> extends GetRequest<T> {

    private final Map<String, String> headers;

    public JsonGetRequest(String url, Class<T> type, Map<String, String> headers,
                          Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(url, type, listener, errorListener);
        this.headers = headers;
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
}
