package com.meltera.idp4.domain;

/**
 * A network (otpauth) app of the user with its Base32 OTP secret; progress is the countdown shown
 * beside its code, not from the server.
 */
public class NetworkAppBean {

    private String uuid;
    private String accountName;
    private String issuer;
    private String secret;
    private String otpauthUri;
    private transient int progress;

    public NetworkAppBean(String uuid, String accountName, String issuer, String secret, String otpauthUri) {
        this.uuid = uuid;
        this.accountName = accountName;
        this.issuer = issuer;
        this.secret = secret;
        this.otpauthUri = otpauthUri;
    }

    public String getUuid() {
        return uuid;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getSecret() {
        return secret;
    }

    public String getOtpauthUri() {
        return otpauthUri;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
