/*
 * Holds the username with the company, client and device values (device id, device type, SIM)
 * given to the constructor; no method reads or changes them afterwards.
 */
package com.meltera.idp4.domain;

/**
 * Body that asks for the forgotten-password SMS code.
 */
public class GetForgetPswCode {

    private String username;
    private String enterpriseId;
    private String clientId;
    private String deviceId;
    private String deviceType;
    private String simId;

    /**
     * All six are strings, so swapped arguments still compile; keep this order.
     */
    public GetForgetPswCode(String username, String enterpriseId, String clientId, String deviceId,
                            String deviceType, String simId) {
        this.username = username;
        this.enterpriseId = enterpriseId;
        this.clientId = clientId;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.simId = simId;
    }
}
