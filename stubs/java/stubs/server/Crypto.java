package stubs.server;

import com.meltera.idp4.net.response.PResponse;
import com.meltera.idp4.otputils.OtpProvider;
import com.meltera.idp4.utils.JzytJin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import unnamed.CipherUtils;

/**
 * Stand-in for the company's identity server (not the real one), its side of the app's ciphers,
 * codes and certificates: passwords are opened and payloads sealed with the app's own CipherUtils
 * and JzytJin key; OTPs are checked with the app's OtpProvider; certificates are self-signed RSA
 * keys in PKCS#12; images are compared by a 16x16 grey thumbnail.
 */
class Crypto {

    private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();

    // Reverses CipherUtils.encrypt(text, JzytJin.keyFromJNI()); null when it does not open.
    static String open(String cipherText) {
        return CipherUtils.decrypt(cipherText, new JzytJin().keyFromJNI());
    }

    /**
     * {authKey, info} as the app opens it: CompanyDecoder.decode(info, key). For server replies the
     * key is JzytJin.getValueData(authKey); a QR code's 16-character authKey is the key itself.
     */
    static PResponse seal(String json, boolean forQr) {
        String authKey = String.format("%016x", RANDOM.nextLong());
        String key = forQr ? authKey : new JzytJin().getValueData(authKey);
        return new PResponse(authKey, CipherUtils.encrypt(json, key));
    }

    // The app's own TOTP (OtpProvider: RFC 6238, 30 s, 6 digits); one step of drift either way.
    static boolean otpMatches(String base32Secret, String code) {
        if (base32Secret == null || code == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        for (int step = -1; step <= 1; step++) {
            if (OtpProvider.generate(base32Secret, now + step * 30000L).equals(code.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A new RSA key with a self-signed certificate for cn, as a PKCS#12 bundle under password.
     * The public key is kept by the caller to check what the app signs with it.
     */
    static Store.Cert issueP12(String cn, String password) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        byte[] algId = der(0x30, der(0x06, new byte[]{0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 11}), der(0x05));
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[]{0x55, 0x04, 0x03}), der(0x0c, cn.getBytes(StandardCharsets.UTF_8)))));
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] validity = der(0x30, der(0x17, utc.format(new Date(now - 86400000L)).getBytes(StandardCharsets.US_ASCII)),
                der(0x17, utc.format(new Date(now + 365L * 86400000L)).getBytes(StandardCharsets.US_ASCII)));
        byte[] tbs = der(0x30, der(0xa0, der(0x02, new byte[]{2})), der(0x02, BigInteger.valueOf(now).toByteArray()),
                algId, name, validity, name, pair.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] sig = signer.sign();
        byte[] bits = new byte[sig.length + 1];
        System.arraycopy(sig, 0, bits, 1, sig.length);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der(0x30, tbs, algId, der(0x03, bits))));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("1", pair.getPrivate(), password.toCharArray(), new Certificate[]{cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, password.toCharArray());
        Store.Cert c = new Store.Cert();
        c.p12Base64 = Base64.getEncoder().encodeToString(out.toByteArray());
        c.password = password;
        c.publicKey = pair.getPublic();
        return c;
    }

    /**
     * The claims of a compact JWS (RS256, as CertLoginHelper signs) when its signature checks out
     * with key and its timestamp claim is within ten minutes of now; else null.
     */
    static Map<?, ?> verifyJws(String token, java.security.PublicKey key) {
        try {
            String[] parts = token.split("\\.");
            if (parts.length != 3) {
                return null;
            }
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!verifier.verify(Base64.getUrlDecoder().decode(parts[2]))) {
                return null;
            }
            Map<?, ?> claims = IdentityServer.GSON.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8), Map.class);
            double time = ((Number) claims.get("timestamp")).doubleValue();
            return Math.abs(System.currentTimeMillis() - time) <= 600000L ? claims : null;
        } catch (Exception e) {
            return null;
        }
    }

    // One DER element: tag, definite length, the parts' bytes.
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            content.write(p, 0, p.length);
        }
        int n = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (n < 128) {
            out.write(n);
        } else {
            byte[] len = BigInteger.valueOf(n).toByteArray();
            int skip = len[0] == 0 ? 1 : 0;
            out.write(0x80 | (len.length - skip));
            out.write(len, skip, len.length - skip);
        }
        out.write(content.toByteArray(), 0, n);
        return out.toByteArray();
    }

    /**
     * A decoded image as a 16x16 grey thumbnail (256 values); bytes no image reader opens are
     * described by their byte histogram instead. Null for an empty input.
     */
    static double[] features(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        double[] f = new double[256];
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            if (img != null) {
                int w = img.getWidth(), h = img.getHeight();
                for (int y = 0; y < 16; y++) {
                    for (int x = 0; x < 16; x++) {
                        int rgb = img.getRGB(Math.min(w - 1, x * w / 16), Math.min(h - 1, y * h / 16));
                        f[y * 16 + x] = (((rgb >> 16) & 0xff) * 0.3 + ((rgb >> 8) & 0xff) * 0.59 + (rgb & 0xff) * 0.11) / 255.0;
                    }
                }
                return f;
            }
        } catch (Exception e) {
            // not an image format the JDK reads: fall through to the histogram
        }
        for (byte b : bytes) {
            f[b & 0xff] += 1.0 / bytes.length;
        }
        return f;
    }

    // A flat picture (a covered or dark camera) has no face in it.
    static boolean hasFace(double[] f) {
        if (f == null) {
            return false;
        }
        double mean = 0, var = 0;
        for (double v : f) {
            mean += v / f.length;
        }
        for (double v : f) {
            var += (v - mean) * (v - mean) / f.length;
        }
        return Math.sqrt(var) > 0.02;
    }

    // 0..100: the correlation of two thumbnails (100 = the same picture).
    static float similarity(double[] a, double[] b) {
        if (a == null || b == null) {
            return 0f;
        }
        double ma = 0, mb = 0;
        for (int i = 0; i < a.length; i++) {
            ma += a[i] / a.length;
            mb += b[i] / b.length;
        }
        double cov = 0, va = 0, vb = 0;
        for (int i = 0; i < a.length; i++) {
            cov += (a[i] - ma) * (b[i] - mb);
            va += (a[i] - ma) * (a[i] - ma);
            vb += (b[i] - mb) * (b[i] - mb);
        }
        if (va == 0 || vb == 0) {
            return 0f;
        }
        return (float) Math.max(0, 100 * cov / Math.sqrt(va * vb));
    }
}
