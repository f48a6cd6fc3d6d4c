package unnamed;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Signs the certificate-login claims with the user's stored PKCS#12 bundle. The id token is a
 * compact JWS: base64url(header) "." base64url(claims JSON) "." base64url(SHA256withRSA signature
 * over the first two parts), header {"alg":"RS256","typ":"JWT"}, plus "x5c" with the certificate
 * when asked for. The token goes to the Handler as a Message with arg1 == 1 and obj the token.
 */
public class CertLoginHelper {

    private static final int URL_SAFE = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    // The Base64 PKCS#12 bundle.
    private final String p12Data;
    private final Map<String, Object> claims;

    public CertLoginHelper(String p12Data, Map<String, Object> claims) {
        this.p12Data = p12Data;
        this.claims = claims;
    }

    /**
     * Opens the bundle with the password and signs the claims (the constructor's when null).
     * Throws when the bundle or the password does not work.
     */
    public void sign(String p12Password, Map<String, Object> claims, boolean embedCertificate, Handler handler) throws Exception {
        char[] password = p12Password == null ? new char[0] : p12Password.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(Base64.decode(p12Data, Base64.DEFAULT)), password);
        PrivateKey key = null;
        Certificate certificate = null;
        Enumeration<String> aliases = keyStore.aliases();
        while (key == null && aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                key = (PrivateKey) keyStore.getKey(alias, password);
                certificate = keyStore.getCertificate(alias);
            }
        }
        if (key == null) {
            throw new IllegalStateException("no private key in the P12 bundle");
        }
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("alg", "RS256");
        header.put("typ", "JWT");
        if (embedCertificate && certificate != null) {
            header.put("x5c", new String[]{Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP)});
        }
        Gson gson = new Gson();
        String signingInput = encode(gson.toJson(header).getBytes(StandardCharsets.UTF_8)) + "."
                + encode(gson.toJson(claims != null ? claims : this.claims).getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
        String token = signingInput + "." + encode(signature.sign());
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.arg1 = 1;
            message.obj = token;
            handler.sendMessage(message);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, URL_SAFE);
    }
}
