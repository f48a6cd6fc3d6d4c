package unnamed;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meltera.idp4.constants.ErrorNumberConstants;
import com.meltera.idp4.net.MyVolleyError;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley POST whose body is the JSON of the params map, with optional headers. A 2xx reply is
 * parsed with Gson into T. Every error reaches the ErrorListener as a MyVolleyError (see toError),
 * since callers cast without a check.
 */
public class JsonPostRequest<T> extends GetRequest<T> {

    private static final Gson GSON = new Gson();

    private final Map<String, String> headers;
    private final Map<String, ?> params;

    public JsonPostRequest(String url, Class<T> type, Map<String, ?> params,
                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(url, type, null, params, listener, errorListener);
    }

    public JsonPostRequest(String url, Class<T> type, Map<String, String> headers, Map<String, ?> params,
                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, type, listener, errorListener);
        this.headers = headers;
        this.params = params;
        // Sent once: Volley would otherwise repeat a POST answered 401/403 (the server's refusals).
        setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * queue is the one the caller adds this request to; the request does not add itself.
     */
    public JsonPostRequest(String url, Class<T> type, Map<String, String> headers, Map<String, ?> params,
                           Response.Listener<T> listener, Response.ErrorListener errorListener, RequestQueue queue) {
        this(url, type, headers, params, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers == null ? new HashMap<String, String>() : headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return GSON.toJson(params == null ? new HashMap<String, Object>() : params).getBytes(Charset.forName("UTF-8"));
    }

    // Gson parse of a 2xx body; an empty or unreadable one is an error whose message names JSONException.
    static <T> Response<T> parse(NetworkResponse response, Class<T> type) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            T result = GSON.fromJson(json, type);
            if (result == null) {
                return Response.error(new MyVolleyError("JSONException: empty reply", ErrorNumberConstants.ServerError));
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new MyVolleyError("JSONException: " + e.getMessage(), ErrorNumberConstants.ServerError));
        }
    }

    /**
     * No reply: NetworkError. HTTP 401: AccessTokenInvalidError, keeping networkResponse for the
     * callers' 401 test. Other statuses: the body {code, message, requestId} gives errorConstant
     * (code, else the status), exceptionMessage (message) and requestId; the error's own message
     * is the constant's text, or the server's for codes the app does not know.
     */
    static MyVolleyError toError(VolleyError error) {
        if (error instanceof MyVolleyError) {
            return (MyVolleyError) error;
        }
        NetworkResponse response = error == null ? null : error.networkResponse;
        if (response == null) {
            return new MyVolleyError(ErrorNumberConstants.NetworkError.msg, ErrorNumberConstants.NetworkError);
        }
        String code = String.valueOf(response.statusCode);
        String message = null;
        String requestId = null;
        try {
            JsonObject body = GSON.fromJson(new String(response.data, "UTF-8"), JsonObject.class);
            code = text(body, "code", code);
            message = text(body, "message", null);
            requestId = text(body, "requestId", null);
        } catch (Exception e) {
            // Not JSON: the status alone decides.
        }
        MyVolleyError result;
        if (response.statusCode == 401) {
            result = new MyVolleyError(response, ErrorNumberConstants.AccessTokenInvalidError);
            result.setExceptionMessage(message);
        } else {
            ErrorNumberConstants constant = ErrorNumberConstants.getValue(code);
            String shown = constant == ErrorNumberConstants.UnknownError && message != null ? message : constant.msg;
            result = new MyVolleyError(shown, constant);
            result.setExceptionMessage(message == null ? shown : message);
        }
        result.setRequestId(requestId);
        return result;
    }

    private static String text(JsonObject body, String key, String fallback) {
        JsonElement e = body == null ? null : body.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }
}
