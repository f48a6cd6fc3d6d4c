package com.meltera.idp4.domain;

/**
 * A web or desktop sign-in read from a scanned QR code: its code and state, and the client's name.
 */
public class ScanLoginBean {

    private String code;
    private String state;
    private String name;

    public String getCode() {
        return code;
    }

    public String getState() {
        return state;
    }

    public String getName() {
        return name;
    }
}
