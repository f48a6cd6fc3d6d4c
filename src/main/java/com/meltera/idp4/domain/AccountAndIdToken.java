package com.meltera.idp4.domain;

/**
 * The certificate login's id token: the account and the token signed with its P12, sent as
 * Base64 of this bean's JSON.
 */
public class AccountAndIdToken {

    private String accountUuid;
    private String idToken;

    public AccountAndIdToken(String accountUuid, String idToken) {
        this.accountUuid = accountUuid;
        this.idToken = idToken;
    }
}
