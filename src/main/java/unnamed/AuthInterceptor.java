package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.domain.AccessTokenDto;

import java.io.IOException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * What the company client needs for its HTTPS setup: create() gives an interceptor that adds
 * "Authorization: bearer <accessToken>" to requests that carry no Authorization header (while a
 * token is stored), and createSslSocketFactory() the TLS socket factory, which trusts the
 * platform's CAs (the company host needs no bundled certificate).
 */
public class AuthInterceptor implements Interceptor {

    private Context context;

    public Interceptor create(Context context) {
        this.context = context.getApplicationContext();
        return this;
    }

    public Interceptor create() {
        return create(MelteRaApplication.getAppContext());
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (request.header("Authorization") == null && context != null) {
            String token = AccessTokenDto.getAccessTokenDto(context).accessToken;
            if (!TextUtils.isEmpty(token)) {
                request = request.newBuilder().header("Authorization", "bearer " + token).build();
            }
        }
        return chain.proceed(request);
    }

    // TLS over the platform's default trust store.
    public SSLSocketFactory createSslSocketFactory(Context context) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            TrustManager[] trustManagers = factory.getTrustManagers();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
    }
}
