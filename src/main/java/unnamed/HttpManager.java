/*
 * Sends JSON POST requests through OkHttp and builds preconfigured clients. postJson creates a
 * fresh client per call, optionally adds a bearer token, and enqueues the request, so the
 * ResponseCallback is invoked later on an OkHttp background thread rather than the caller's.
 * buildClient returns a client with 60-second timeouts for callers that make their own requests.
 */
package unnamed;

import android.app.Activity;

import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.domain.AccessTokenDto;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpManager {

    private final static int[] defaultValues = {0};
    public static HttpManager instance;

    /**
     * Lazily creates the single instance with a double null check; the lock is the application
     * class object, so only the first callers contend.
     */
    public static HttpManager getInstance() {

        if(instance == null){
            synchronized (MelteRaApplication.class){
                if(instance == null){
                    instance = new HttpManager();
                }
            }
        }
        return instance;
    }

    /**
     * Posts json as the request body and reports the result through handler. Interceptors are added
     * only when AppInfoUtil.needsInterceptors returns true.
     */
    public void postJson(Activity context, String url, boolean isNeedAuth, String json, ResponseCallback handler){

        OkHttpClient client = null;
        if(AppInfoUtil.needsInterceptors(context)){
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.addInterceptor(new AuthInterceptor().create(context));
            clientBuilder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
            client = clientBuilder.build();
        }else {
            client = new OkHttpClient();
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Request request = null;

        if(isNeedAuth){
            // The token is read from stored app data on each call; the Authorization value is
            // bearer, a space, then the token.
            String accessToken = AccessTokenDto.getAccessTokenDto(MelteRaApplication.getAppContext()).accessToken;

            // 添加 accessToken
            Request.Builder builder = new Request.Builder();
            request = builder.url(url).header("Authorization","bearer "+accessToken
            ).post(body).build();
        }else {
            request = new Request.Builder().url(url).post(body).build();
        }

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // Transport failures pass null, so handlers can tell them apart from HTTP errors,
                // which pass the Response.
                handler.onFailure(null);
            }

            @Override
            public void onResponse(Call call, Response response) {

                // Only status 200 counts as success; a 201 or 204 goes to onFailure with its
                // response.
                if(response==null || response.code()!=200){

                    handler.onFailure(response);
                }else{//响应码 200 (成功)
                    handler.onSuccess(call,response);
                }
            }
        });


    }





    public OkHttpClient buildClient() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
        clientBuilder.readTimeout(60, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(60, TimeUnit.SECONDS);
        // Interceptors follow the same AppInfoUtil.needsInterceptors rule as postJson; the auth
        // interceptor is added only when create with the app context returns non-null.
        if (AppInfoUtil.needsInterceptors(MelteRaApplication.getAppContext())) {
            if (new AuthInterceptor().create(MelteRaApplication.getAppContext()) != null) {
                clientBuilder.addInterceptor(new AuthInterceptor().create());
            }
            clientBuilder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
        }
        return clientBuilder.build();
    }
}
