package unnamed;

import android.app.Activity;

import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.domain.AccessTokenDto;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class HttpManager {

    private final static int[] defaultValues = {0};
    public static HttpManager instance;

    /**
     * Lazily creates one shared instance, locking on the application class.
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
     * Posts string as a JSON body and reports the result through handler. Interceptors are added
     * only when AppInfoUtil.needsInterceptors returns true.
     */
    public void postJson(Activity context, String url, boolean isNeedAuth, String string, ResponseCallback handler){

        afq client = null;
        if(AppInfoUtil.needsInterceptors(context)){
            afq.a clientBuilder = new afq.a();
            clientBuilder.a(new AuthInterceptor().build(context));
            clientBuilder.a(new MelteRaApplication.HttpInterceptor());
            client = clientBuilder.a();
        }else {
            client = new afq();
        }

        aft body = aft.create(afp.b("application/json; charset=utf-8"), string);
        afs request = null;

        if(isNeedAuth){
            // The token is read on each call. If it is null, the header becomes "bearer null".
            String accessToken = AccessTokenDto.getAccessTokenDto(MelteRaApplication.getContext()).accessToken;

            // 添加 accessToken
            afs.a builder = new afs.a();
            request = builder.a(url).a("Authorization","bearer "+accessToken
            ).a(body).d();
        }else {
            request = new afs.a().a(url).a(body).d();
        }

        client.a(request).a(new aez() {
            @Override
            public void a(aey call, IOException e) {

                // A network error reaches onFailure with a null response, the same as a null
                // response below.
                handler.onFailure(null);
            }

            @Override
            public void a(aey call, afu response) {

                // Only status 200 counts as success. Any other code, other 2xx codes included,
                // goes to onFailure.
                if(response==null || response.c()!=200){

                    handler.onFailure(response);
                }else{//响应码 200 (成功)
                    handler.onSuccess(call,response);
                }
            }
        });


    }





    /**
     * Sets three 60 second timeouts. The default auth interceptor is added only when
     * build(context) returns non-null.
     */
    public afq buildClient() {
        afq.a clientBuilder = new afq.a();
        clientBuilder.a(60, TimeUnit.SECONDS);
        clientBuilder.b(60, TimeUnit.SECONDS);
        clientBuilder.c(60, TimeUnit.SECONDS);
        if (AppInfoUtil.needsInterceptors(MelteRaApplication.getContext())) {
            if (new AuthInterceptor().build(MelteRaApplication.getContext()) != null) {
                clientBuilder.a(new AuthInterceptor().buildDefault());
            }
            clientBuilder.a(new MelteRaApplication.HttpInterceptor());
        }
        return clientBuilder.a();
    }
}
