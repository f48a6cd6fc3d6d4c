package com.meltera.certificateloginlibrary.callback;

/**
 * Stand-in for the certificate-login library's callback (not the real library): the result of
 * CertificateLogin.authFace, delivered on the main thread.
 */
public interface AuthFaceCallback {
    void onSuccess();

    void onFail(int errorCode, String message);
}
