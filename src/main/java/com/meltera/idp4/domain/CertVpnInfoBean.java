package com.meltera.idp4.domain;

import com.google.gson.annotations.SerializedName;

/**
 * VPN binding read from a decrypted QR code, whose keys are short: vh host, vp port, un user,
 * us password, lt login type ("CERT" selects certificate login).
 */
public class CertVpnInfoBean {

    @SerializedName("lt")
    private String loginType;
    @SerializedName("vh")
    private String vpnHost;
    @SerializedName("vp")
    private String vpnPort;
    private String policyport;
    @SerializedName("un")
    private String username;
    @SerializedName("us")
    private String userSecret;

    public String getLoginType() {
        return loginType;
    }

    public String getVpnHost() {
        return vpnHost;
    }

    public String getVpnPort() {
        return vpnPort;
    }

    public String getPolicyport() {
        return policyport;
    }

    public String getUsername() {
        return username;
    }

    public String getUserSecret() {
        return userSecret;
    }
}
