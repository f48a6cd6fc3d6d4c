package com.meltera.certificateloginlibrary.callback;

/**
 * Stand-in for the certificate-login library's callback (not the real library): the result of
 * CertificateLogin.ocrFace, delivered on the main thread; onSuccess gets the recognised fields as
 * JSON ({"name": "...", "idnum": "..."}).
 */
public interface OCRFaceCallback {
    void onSuccess(String resultJson);

    void onFail(int errorCode, String message);
}
