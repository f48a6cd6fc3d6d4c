package com.meltera.idp4.domain;

/**
 * A user's certificate bundle: account id, the PKCS#12 as Base64 and its password.
 */
public class AccountAndPTwelve {

    private String accountUuid;
    private String p12Data;
    private String p12Pwd;

    public String getAccountUuid() {
        return accountUuid;
    }

    public void setAccountUuid(String accountUuid) {
        this.accountUuid = accountUuid;
    }

    public String getP12Data() {
        return p12Data;
    }

    public void setP12Data(String p12Data) {
        this.p12Data = p12Data;
    }

    public String getP12Pwd() {
        return p12Pwd;
    }

    public void setP12Pwd(String p12Pwd) {
        this.p12Pwd = p12Pwd;
    }
}
