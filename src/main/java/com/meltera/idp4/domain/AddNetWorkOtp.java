package com.meltera.idp4.domain;

/**
 * Body that adds a network (otpauth) app: account name, issuer, Base32 secret and the full URI.
 */
public class AddNetWorkOtp {

    private String accountName;
    private String issuer;
    private String secret;
    private String otpauthUri;

    public AddNetWorkOtp(String accountName, String issuer, String secret, String otpauthUri) {
        this.accountName = accountName;
        this.issuer = issuer;
        this.secret = secret;
        this.otpauthUri = otpauthUri;
    }
}
