package com.meltera.idp4.domain;

/**
 * An identity (IDP) app of the user as the sync reply lists it, with its OTP secret; progress is
 * the countdown shown beside its code (0-1500), not from the server.
 */
public class AddIdpAppBean {

    private String applicationId;
    private String applicationName;
    private String issuer;
    private String username;
    private String secret;
    private transient int progress;

    public String getApplicationId() {
        return applicationId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getUsername() {
        return username;
    }

    public String getSecret() {
        return secret;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
