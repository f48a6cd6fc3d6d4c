/*
 * Pairs the state, enterpriseUuid and creator that VerifyInviteQrCodeBean exposes with this
 * device's type, id and SIM id. The bean's host is not included.
 */
package com.meltera.idp4.domain;

/**
 * Body that checks a scanned invitation with the company it names.
 */
public class VerifyInviteQrCodeRequest {

    private String state;
    private String enterpriseUuid;
    private String creator;
    private String deviceType;
    private String deviceId;
    private String simId;

    /**
     * Six Strings in field order; a swapped pair still compiles.
     */
    public VerifyInviteQrCodeRequest(String state, String enterpriseUuid, String creator, String deviceType,
                                     String deviceId, String simId) {
        this.state = state;
        this.enterpriseUuid = enterpriseUuid;
        this.creator = creator;
        this.deviceType = deviceType;
        this.deviceId = deviceId;
        this.simId = simId;
    }
}
