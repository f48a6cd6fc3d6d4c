/*
 * Collects the invitation, device and new-account values in the constructor for the sign-up
 * request. Nothing changes them later, and toString is the only method that reads them.
 */
package com.meltera.idp4.domain;

/**
 * Body of the invitation sign-up: the invitation (creator, enterpriseUuid, state), this device,
 * and the new account; the password comes encrypted.
 */
public class InviteRegisterBean {

    private String creator;
    private String enterpriseUuid;
    private String state;
    private String deviceType;
    private String deviceId;
    private String simId;
    private String email;
    private String username;
    private String password;
    private String phone;

    /**
     * All ten arguments are strings, so swapping two still compiles; keep the order creator,
     * enterpriseUuid, state, deviceType, deviceId, simId, email, username, password, phone.
     */
    public InviteRegisterBean(String creator, String enterpriseUuid, String state, String deviceType,
                              String deviceId, String simId, String email, String username,
                              String password, String phone) {
        this.creator = creator;
        this.enterpriseUuid = enterpriseUuid;
        this.state = state;
        this.deviceType = deviceType;
        this.deviceId = deviceId;
        this.simId = simId;
        this.email = email;
        this.username = username;
        this.password = password;
        this.phone = phone;
    }

    // The password is left out.
    @Override
    public String toString() {
        // Also leaves out deviceType, simId and phone, so a log line shows only the invitation,
        // device id, email and username.
        return "InviteRegisterBean{creator='" + creator + "', enterpriseUuid='" + enterpriseUuid
                + "', state='" + state + "', deviceId='" + deviceId + "', email='" + email
                + "', username='" + username + "'}";
    }
}
