package com.meltera.idp4.domain;

/**
 * Body that removes an IDP app from a user on this device.
 */
public class DeleteIdpAppBean {

    private String applicationId;
    private String username;
    private String deviceId;

    public DeleteIdpAppBean(String applicationId, String username, String deviceId) {
        this.applicationId = applicationId;
        this.username = username;
        this.deviceId = deviceId;
    }
}
