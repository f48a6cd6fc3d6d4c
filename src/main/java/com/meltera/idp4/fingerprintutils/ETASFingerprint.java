package com.meltera.idp4.fingerprintutils;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import java.io.Closeable;

import unnamed.DialogCallback;

/**
 * The ETAS fingerprint sensor, reached through the platform fingerprint service: startScan()
 * listens for one finger and reports it to the callback; the device handle, when closed (see
 * EtasUtils.stop), ends the scan.
 */
public class ETASFingerprint {

    private final Context context;
    private DialogCallback callback;
    private CancellationSignal cancellationSignal;

    // Closing it cancels the running scan.
    private final Closeable deviceHandle = new Closeable() {
        @Override
        public void close() {
            cancel();
        }
    };

    public ETASFingerprint(Context context) {
        this.context = context.getApplicationContext();
    }

    // null stops reporting; a running scan goes on unheard.
    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    public Object getDeviceHandle() {
        return deviceHandle;
    }

    // A new scan replaces a running one. A match goes to onAuthSuccess, a wrong finger or an error
    // (other than a cancel) to onAuthFail, a hint to notifyMessage.
    public void startScan() {
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        if (manager == null) {
            return;
        }
        cancel();
        cancellationSignal = new CancellationSignal();
        manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (callback != null) {
                    callback.onAuthSuccess();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                if (callback != null) {
                    callback.onAuthFail();
                }
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (callback != null && errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    callback.onAuthFail();
                }
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                if (callback != null) {
                    callback.notifyMessage(helpCode, String.valueOf(helpString));
                }
            }
        }, null);
    }

    private void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
