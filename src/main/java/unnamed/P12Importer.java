package unnamed;

import android.os.Handler;

import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.domain.ParamsBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * Installs the user's PKCS#12 bundle for certificate login as files/IDaaS_Cert/jzyt.pfx. With a
 * password the bundle must open with it, or nothing is installed. With a handler, message 104
 * ("go on to the signed login") follows a successful install. Runs on the caller's thread.
 */
public class P12Importer {

    public static final int MSG_IMPORTED = 104;

    public static void importCert(InputStream p12, ParamsBean params) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = p12.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            byte[] data = bytes.toByteArray();
            String password = params == null ? null : params.getPassword();
            if (password != null) {
                KeyStore.getInstance("PKCS12").load(new ByteArrayInputStream(data), password.toCharArray());
            }
            File dir = new File(MelteRaApplication.getAppContext().getFilesDir(), "IDaaS_Cert");
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            FileOutputStream out = new FileOutputStream(new File(dir, "jzyt.pfx"));
            try {
                out.write(data);
            } finally {
                out.close();
            }
            Handler handler = params == null ? null : params.getHandler();
            if (handler != null) {
                handler.sendEmptyMessage(MSG_IMPORTED);
            }
        } catch (Exception e) {
            LogUtils.logError("P12Importer", "import failed: " + e.getMessage());
        }
    }
}
