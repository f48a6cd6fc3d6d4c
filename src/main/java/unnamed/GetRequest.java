package unnamed;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Volley GET with no extra headers (the face-service calls), parsed with Gson into T. Replies and
 * errors are handled as in JsonPostRequest. The app's other Volley requests extend it with their
 * own method, headers or body.
 */
public class GetRequest<T> extends Request<T> {

    private final Class<T> type;
    private final Response.Listener<T> listener;

    public GetRequest(String url, Class<T> type, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(Method.GET, url, type, listener, errorListener);
    }

    protected GetRequest(int method, String url, Class<T> type, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.type = type;
        this.listener = listener;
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
