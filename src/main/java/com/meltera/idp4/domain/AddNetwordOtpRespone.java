package com.meltera.idp4.domain;

import com.meltera.idp4.net.response.BaseResponse;

/**
 * Reply to adding a network app: code "0" with the app the server created.
 */
public class AddNetwordOtpRespone extends BaseResponse {

    private String uuid;
    private String accountName;
    private String issuer;
    private String secret;
    private String otpauthUri;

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
}
