package com.meltera.idp4.domain;

/**
 * An invitation read from an invite QR code: who invited (creator), to which company
 * (enterpriseUuid, on host), and the invitation's state.
 */
public class VerifyInviteQrCodeBean {

    private String state;
    private String enterpriseUuid;
    private String creator;
    private String host;

    public VerifyInviteQrCodeBean(String state, String enterpriseUuid, String creator, String host) {
        this.state = state;
        this.enterpriseUuid = enterpriseUuid;
        this.creator = creator;
        this.host = host;
    }

    public String getState() {
        return state;
    }

    public String getEnterpriseUuid() {
        return enterpriseUuid;
    }

    public String getCreator() {
        return creator;
    }

    public String getHost() {
        return host;
    }
}
