package com.meltera.idp4.domain;

import android.os.Handler;

/**
 * What a certificate import needs: the P12 password, and the handler told when it is done
 * (either may be null).
 */
public class ParamsBean {

    private final String password;
    private final Handler handler;

    public ParamsBean(String password, Handler handler) {
        this.password = password;
        this.handler = handler;
    }

    public String getPassword() {
        return password;
    }

    public Handler getHandler() {
        return handler;
    }
}
