package unnamed;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;

/**
 * Turns the system fingerprint results into messages for the login screen's handler:
 * 100 success, 101 not recognised, 102 error (arg1 = error code), 103 help (arg1 = help code).
 */
public class FingerprintCallback extends FingerprintManager.AuthenticationCallback {

    private final Handler handler;

    public FingerprintCallback(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        handler.obtainMessage(100).sendToTarget();
    }

    @Override
    public void onAuthenticationFailed() {
        handler.obtainMessage(101).sendToTarget();
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        handler.obtainMessage(102, errorCode, 0).sendToTarget();
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        handler.obtainMessage(103, helpCode, 0).sendToTarget();
    }
}
