package com.meltera.idp4.domain;

/**
 * The company binding read from a company QR code or reply: where the company's server is, its
 * names and logo, the app's key and secret there, and how its users sign in.
 */
public class ScanData {

    // stored without a trailing "/"
    public String enterpriseHost;
    public String enterpriseFullName;
    public String enterpriseShortName;
    public String enterprisePhone;
    public String logoUrl;
    public String appKey;
    public String appSecret;
    public String enterpriseId;
    public String pkiCode;
    // "USER_SMS" and "U_SMS" sign in by SMS code; others by password
    public String loginType;

    // appSecret is left out.
    @Override
    public String toString() {
        return "ScanData{enterpriseHost='" + enterpriseHost + "', enterpriseFullName='" + enterpriseFullName
                + "', enterpriseShortName='" + enterpriseShortName + "', enterpriseId='" + enterpriseId
                + "', appKey='" + appKey + "', pkiCode='" + pkiCode + "', loginType='" + loginType + "'}";
    }
}
