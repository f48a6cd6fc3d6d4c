package com.meltera.idp4.domain;

/**
 * Body of the password check: the password, encrypted by the caller.
 */
public class AuthenticateBean {

    private String password;

    public AuthenticateBean(String password) {
        this.password = password;
    }

    // The password is left out.
    @Override
    public String toString() {
        return "AuthenticateBean{password=***}";
    }
}
