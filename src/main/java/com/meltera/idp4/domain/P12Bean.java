package com.meltera.idp4.domain;

/**
 * Body that fetches the user's certificate (P12): this device, the user and the encrypted
 * password, the company's PKI code and the current OTP of the user's secret.
 */
public class P12Bean {

    private String deviceInfo;
    private String deviceId;
    private String deviceType;
    private String username;
    private String password;
    private String simId;
    private String enterpriseId;
    private String pkiCode;
    // always sent empty
    private String remark;
    private String otp;

    public P12Bean(String deviceInfo, String deviceId, String deviceType, String username, String password,
                   String simId, String enterpriseId, String pkiCode, String remark, String otp) {
        this.deviceInfo = deviceInfo;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.username = username;
        this.password = password;
        this.simId = simId;
        this.enterpriseId = enterpriseId;
        this.pkiCode = pkiCode;
        this.remark = remark;
        this.otp = otp;
    }
}
