package com.meltera.certificateloginlibrary.certificatelogin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.meltera.certificateloginlibrary.callback.AuthFaceCallback;
import com.meltera.certificateloginlibrary.callback.OCRFaceCallback;
import com.meltera.certificateloginlibrary.request.AuthFaceBean;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import unnamed.ApiConfig;

/**
 * Stand-in for the maker's certificate-login library (not the real library): ID-card OCR and
 * real-name face checks go to the stand-in identity server at ApiConfig.baseUrl. Callbacks run on
 * the main thread.
 *
 * Both calls: POST, header "Authorization: bearer <accessToken>", JSON body with the init values
 * {"appId", "appSecret", "userAttrKey", "enterpriseKey"} plus:
 *   <baseUrl>/stub/cert/ocrFace   {"username", "image": Base64 JPEG of the ID card}
 *   <baseUrl>/stub/cert/authFace  {"username", "realname", "idNumber",
 *                                  "image": Base64 of the face image file}
 * Reply (any HTTP status): {"code": 0, "message": "...", "data": {...}}
 *   code 0: ocrFace -> onSuccess(data as JSON text, {"name": "...", "idnum": "..."});
 *           authFace -> onSuccess()
 *   other code -> onFail(code, message); no JSON reply -> onFail(HTTP status, body text);
 *   network failure -> onFail(-1, exception message); unreadable image file -> onFail(-2, ...).
 */
public class CertificateLogin {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static CertificateLogin instance;
    // set by init; sent with every call so the server can tell which app and company ask
    private static String appId, appSecret, userAttrKey, enterpriseKey;

    private final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static void init(Context context, String appId, String appSecret, String userAttrKey, String enterpriseKey) {
        CertificateLogin.appId = appId;
        CertificateLogin.appSecret = appSecret;
        CertificateLogin.userAttrKey = userAttrKey;
        CertificateLogin.enterpriseKey = enterpriseKey;
    }

    public static synchronized CertificateLogin getInstance(Context context) {
        if (instance == null) {
            instance = new CertificateLogin();
        }
        return instance;
    }

    /** Reads the name and ID number from an ID-card photo (Base64). */
    public void ocrFace(String accessToken, String username, String imageBase64, final OCRFaceCallback callback) {
        Result result = new Result() {
            @Override
            public void onSuccess(JSONObject data) {
                callback.onSuccess(data == null ? "{}" : data.toString());
            }

            @Override
            public void onFail(int code, String message) {
                callback.onFail(code, message);
            }
        };
        try {
            post("/stub/cert/ocrFace", accessToken, base().put("username", username).put("image", imageBase64), result);
        } catch (Exception e) {
            deliver(result, -2, e.getMessage(), null);
        }
    }

    /** Checks that the face in bean.image belongs to the person named by realname and idNumber. */
    public void authFace(String accessToken, AuthFaceBean bean, final AuthFaceCallback callback) {
        Result result = new Result() {
            @Override
            public void onSuccess(JSONObject data) {
                callback.onSuccess();
            }

            @Override
            public void onFail(int code, String message) {
                callback.onFail(code, message);
            }
        };
        try {
            String image = Base64.encodeToString(Files.readAllBytes(new File(bean.getImage()).toPath()), Base64.NO_WRAP);
            post("/stub/cert/authFace", accessToken, base().put("username", bean.getUsername())
                    .put("realname", bean.getRealname()).put("idNumber", bean.getIdNumber()).put("image", image), result);
        } catch (Exception e) {
            deliver(result, -2, e.getMessage(), null);
        }
    }

    // What a call ends in, before it is handed to the caller's callback type.
    private interface Result {
        void onSuccess(JSONObject data);

        void onFail(int code, String message);
    }

    private JSONObject base() throws Exception {
        return new JSONObject().put("appId", appId).put("appSecret", appSecret)
                .put("userAttrKey", userAttrKey).put("enterpriseKey", enterpriseKey);
    }

    private void post(String path, String accessToken, JSONObject body, final Result result) {
        Request request = new Request.Builder()
                .url(ApiConfig.baseUrl.replaceAll("/+$", "") + path)
                .header("Authorization", "bearer " + accessToken)
                .post(RequestBody.create(JSON, body.toString()))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(result, -1, e.getMessage(), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body().string();
                response.close();
                JSONObject json;
                try {
                    json = new JSONObject(text);
                } catch (Exception e) {
                    deliver(result, response.code(), text, null);
                    return;
                }
                deliver(result, json.optInt("code", response.code()), json.optString("message"), json.optJSONObject("data"));
            }
        });
    }

    private void deliver(final Result result, final int code, final String message, final JSONObject data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (code == 0) {
                    result.onSuccess(data);
                } else {
                    result.onFail(code, message);
                }
            }
        });
    }
}
