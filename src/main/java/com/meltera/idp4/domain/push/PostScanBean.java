package com.meltera.idp4.domain.push;

/**
 * Body that confirms a scanned web sign-in from this device.
 */
public class PostScanBean {

    private String code;
    private String state;
    private String deviceId;
    private String pushId;
    private String deviceType;

    public PostScanBean(String code, String state, String deviceId, String pushId, String deviceType) {
        this.code = code;
        this.state = state;
        this.deviceId = deviceId;
        this.pushId = pushId;
        this.deviceType = deviceType;
    }
}
