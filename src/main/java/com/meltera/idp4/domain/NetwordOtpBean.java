package com.meltera.idp4.domain;

import java.util.List;

/**
 * Reply listing the user's network (otpauth) apps; errorNumber 0 is success.
 */
public class NetwordOtpBean {

    private int errorNumber;
    private List<NetworkAppBean> networkApplications;

    public int getErrorNumber() {
        return errorNumber;
    }

    public List<NetworkAppBean> getNetworkApplications() {
        return networkApplications;
    }
}
