package unnamed;

import android.content.Context;

import com.google.gson.Gson;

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
 * Records a usage event ("LOGIN" on sign-in, "ACTIVE" for a daily active user) on the server:
 * posts {enterpriseName, username, action, deviceId, platform, time} to ApiConfig.auditLogUrl()
 * without a session: the company and user name identify the record, so it goes out right at
 * sign-in, before the new token is stored. Fire and forget: the reply is only logged.
 */
public class AuditLogger {

    private static final OkHttpClient client = new OkHttpClient();

    public static void log(Context context, String enterpriseName, String username, String action) {
        Map<String, Object> params = new HashMap<>();
        params.put("enterpriseName", enterpriseName);
        params.put("username", username);
        params.put("action", action);
        params.put("deviceId", DeviceIdUtils.getDeviceId());
        params.put("platform", "ANDROID");
        params.put("time", System.currentTimeMillis());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                new Gson().toJson(params));
        Request request = new Request.Builder().url(ApiConfig.auditLogUrl()).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.logError("AuditLogger", action + " not recorded: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                LogUtils.logInfo("AuditLogger", action + " recorded: " + response.code());
                response.close();
            }
        });
    }
}
