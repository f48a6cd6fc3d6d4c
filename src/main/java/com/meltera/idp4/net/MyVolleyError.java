/*
 * Carries a Volley error together with an ErrorNumberConstants value, and shows a toast for any
 * Volley error. Each constructor hands its response, message or cause to VolleyError and stores
 * the constant. Only the String constructor also keeps the message in exceptionMessage. toast
 * turns HTTP status 400, 500 and 404 into string resources and otherwise shows the error's own
 * message, always through the application context from MelteRaApplication.
 */
package com.meltera.idp4.net;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.meltera.idp4.R;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.constants.ErrorNumberConstants;

import unnamed.ToastUtils;

public class MyVolleyError extends VolleyError {

    /**
     * Set only by the String constructor or the setter, so it stays null after the other
     * constructors.
     */
    private String exceptionMessage;

    /**
     * No constructor sets this, so it stays null until setRequestId is called.
     */
    private String requestId;

    public ErrorNumberConstants errorConstant;


    public MyVolleyError(ErrorNumberConstants errorConstant) {
        this.errorConstant = errorConstant;
    }

    public MyVolleyError(NetworkResponse response, ErrorNumberConstants errorConstant) {
        super(response);
        this.errorConstant = errorConstant;
    }

    public MyVolleyError(String exceptionMessage, ErrorNumberConstants errorConstant) {
        super(exceptionMessage);
        this.exceptionMessage = exceptionMessage;
        this.errorConstant = errorConstant;
    }

    public MyVolleyError(String message, Throwable cause, ErrorNumberConstants errorConstant) {
        super(message, cause);
        this.errorConstant = errorConstant;
    }

    public MyVolleyError(Throwable cause, ErrorNumberConstants errorConstant) {
        super(cause);
        this.errorConstant = errorConstant;
    }

    /**
     * Status 400, 500 and 404 each map to their own string resource. Any other status, e.g. 401,
     * falls to the default branch and shows getMessage() instead.
     */
    public static void toast(VolleyError error){
        if (null != error && null != error.networkResponse){
            switch (error.networkResponse.statusCode) {
                case 400:
                    ToastUtils.show(MelteRaApplication.getAppContext(), MelteRaApplication.getAppContext().getResources().getString(R.string.net_word_error_info));
                    break;
                case 500:
                    ToastUtils.show(MelteRaApplication.getAppContext(), MelteRaApplication.getAppContext().getResources().getString(R.string.server_error_again));
                    break;
                case 404:
                    ToastUtils.show(MelteRaApplication.getAppContext(), MelteRaApplication.getAppContext().getResources().getString(R.string.to_server_error));
                    break;
                default:
                    ToastUtils.show(MelteRaApplication.getAppContext(), error.getMessage());
            }
        } else {
            // Without a network response there is no status code to map, so the error's own
            // message is shown.
            ToastUtils.show(MelteRaApplication.getAppContext(),error.getMessage());
        }
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String msg) {
        this.exceptionMessage = msg;
    }
}
