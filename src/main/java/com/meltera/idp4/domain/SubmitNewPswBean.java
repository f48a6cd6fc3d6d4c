/*
 * Holds the nine values of a forgotten-password reset in private fields that only the constructor
 * sets. With no getters or setters, an instance cannot change once it is built.
 */
package com.meltera.idp4.domain;

/**
 * Body that sets a forgotten password, proven by the checked SMS code (codeUuid).
 */
public class SubmitNewPswBean {

    private String username;
    private String enterpriseId;
    private String clientId;
    private String deviceId;
    private String deviceType;
    private String simId;
    private String codeUuid;
    /**
     * The new password and its confirmation are kept exactly as passed; nothing here compares
     * them.
     */
    private String password;
    private String confirmPassword;

    /**
     * All nine parameters are Strings taken in field order, so swapping two arguments, such as
     * password and confirmPassword, still compiles.
     */
    public SubmitNewPswBean(String username, String enterpriseId, String clientId, String deviceId,
                            String deviceType, String simId, String codeUuid, String password,
                            String confirmPassword) {
        this.username = username;
        this.enterpriseId = enterpriseId;
        this.clientId = clientId;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.simId = simId;
        this.codeUuid = codeUuid;
        this.password = password;
        this.confirmPassword = confirmPassword;
    }
}
