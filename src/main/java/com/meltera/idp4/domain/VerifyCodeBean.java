/*
 * Carries eight strings in private fields that only the constructor sets, with no accessors, so an
 * instance is fixed once built.
 */
package com.meltera.idp4.domain;

/**
 * Body that checks the forgotten-password SMS code.
 */
public class VerifyCodeBean {

    private String username;
    private String enterpriseId;
    private String clientId;
    private String deviceId;
    private String deviceType;
    private String simId;
    /**
     * Both code and codeUuid are sent here; SubmitNewPswBean later carries only codeUuid.
     */
    private String code;
    private String codeUuid;

    /**
     * Eight String parameters in field order; a swapped pair compiles without complaint.
     */
    public VerifyCodeBean(String username, String enterpriseId, String clientId, String deviceId,
                          String deviceType, String simId, String code, String codeUuid) {
        this.username = username;
        this.enterpriseId = enterpriseId;
        this.clientId = clientId;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.simId = simId;
        this.code = code;
        this.codeUuid = codeUuid;
    }
}
