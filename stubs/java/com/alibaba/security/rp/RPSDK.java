package com.alibaba.security.rp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import unnamed.ApiConfig;

/**
 * Stand-in for the Alibaba real-person SDK (not the real SDK): the verify token is audited by the
 * stand-in server, which issued it, instead of Alibaba's cloud; the listener gets its verdict on
 * the main thread. Codes follow CloudAuthErrorEnum ("3001" bad token, "-2" network).
 *
 * POST <ApiConfig.baseUrl>/stub/rp/audit  {"verifyToken": "..."}
 *   -> {"audit": "AUDIT_PASS" | "AUDIT_FAIL" | "AUDIT_NOT", "code": "..."}
 */
public class RPSDK {

    public enum AUDIT {
        AUDIT_PASS, AUDIT_FAIL, AUDIT_NOT
    }

    public interface RPCompletedListener {
        void onAuditResult(AUDIT audit, String code);
    }

    private static final OkHttpClient client = new OkHttpClient();

    /** The SDK's own verification screens. */
    public static void start(String verifyToken, Context context, RPCompletedListener listener) {
        audit(verifyToken, listener);
    }

    /** The native-UI variant; audited the same way. */
    public static void startVerifyByNative(String verifyToken, Context context, RPCompletedListener listener) {
        audit(verifyToken, listener);
    }

    private static void audit(String verifyToken, final RPCompletedListener listener) {
        if (TextUtils.isEmpty(verifyToken)) {
            report(listener, AUDIT.AUDIT_NOT, "3001");
            return;
        }
        Request request;
        try {
            String body = new JSONObject().put("verifyToken", verifyToken).toString();
            request = new Request.Builder()
                    .url(ApiConfig.baseUrl.replaceAll("/+$", "") + "/stub/rp/audit")
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body))
                    .build();
        } catch (Exception e) {
            // no server address yet
            report(listener, AUDIT.AUDIT_NOT, "-2");
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                report(listener, AUDIT.AUDIT_NOT, "-2");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    report(listener, AUDIT.valueOf(json.getString("audit")), json.optString("code"));
                } catch (Exception e) {
                    // no verdict in the reply (e.g. an HTTP error page)
                    report(listener, AUDIT.AUDIT_NOT, "-10");
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void report(final RPCompletedListener listener, final AUDIT audit, final String code) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuditResult(audit, code);
            }
        });
    }
}
