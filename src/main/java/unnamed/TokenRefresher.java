/*
 * One shared instance sends one asynchronous OkHttp post per call; each call builds its own body
 * and enqueues its own request on the shared client. The response arrives on an OkHttp worker
 * thread, so the new token is stored there and only the caller's callback is moved to the main
 * looper.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.meltera.idp4.domain.AccessTokenDto;
import com.meltera.idp4.net.response.RefreshATResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Renews the access token after an HTTP 401: posts the stored (expired) token and the device id
 * to ApiConfig.tokenRefreshUrl(), stores the RefreshATResponse's new AccessTokenDto and calls
 * onSuccess on the main thread so the caller can resend. A failed refresh is not reported.
 */
public class TokenRefresher {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final TokenRefresher INSTANCE = new TokenRefresher();
    /**
     * One client serves every refresh, so its connections and threads are reused across calls.
     */
    private final OkHttpClient client = new OkHttpClient();

    public static TokenRefresher getInstance() {
        return INSTANCE;
    }

    public void refreshAccessToken(Context context, final RefreshCallback callback) {
        // The application context is kept because the response may arrive after the calling screen
        // is gone; it is used both to read the old token and to store the new one.
        final Context appContext = context.getApplicationContext();
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", AccessTokenDto.getAccessTokenDto(appContext).accessToken);
        params.put("deviceId", DeviceIdUtils.getDeviceId());
        // Gson turns the two-entry map into a flat JSON object with accessToken and deviceId keys,
        // sent with a UTF-8 JSON content type.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                new Gson().toJson(params));
        Request request = new Request.Builder().url(ApiConfig.tokenRefreshUrl()).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network error is only logged: the callback is not called, so the caller's
                // resend never happens.
                LogUtils.logError("TokenRefresher", "refresh failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is read here; a missing body leaves text
                // null.
                String text = response.body() == null ? null : response.body().string();
                // Only a 200 with a body is parsed; any other code gives null and ends in the
                // refused branch below.
                RefreshATResponse result = response.code() == 200 && text != null
                        ? JsonParser.fromJson(text, RefreshATResponse.class) : null;
                AccessTokenDto dto = result == null ? null : result.getAccessTokenDto();
                // A 401, or a 200 whose JSON has no DTO or an empty token, is logged with its
                // status code and dropped without calling back.
                if (dto == null || TextUtils.isEmpty(dto.accessToken)) {
                    LogUtils.logError("TokenRefresher", "refresh refused: " + response.code());
                    return;
                }
                // Stored before onSuccess is posted, so a resend made from onSuccess reads the new
                // token.
                AccessTokenDto.storeAccessTokenDtoInfo(appContext, dto);
                if (callback != null) {
                    // Posted to the main looper because this runs on an OkHttp worker thread, and
                    // callers such as QRCodeHandler show toasts and queue Volley requests in
                    // onSuccess.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                }
            }
        });
    }

    /**
     * Told when a new access token has been stored.
     */
    public interface RefreshCallback {
        void onSuccess();
    }
}
