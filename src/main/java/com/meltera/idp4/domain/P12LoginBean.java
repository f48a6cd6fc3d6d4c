package com.meltera.idp4.domain;

/**
 * Body of the certificate login: the company's bind code and token (stored at binding), the
 * signed id token, the company, the app version and where the phone is.
 */
public class P12LoginBean {

    private String bindCode;
    private String bindToken;
    private String idToken;
    private String enterpriseId;
    private String clientVersion;
    // spelled as the location is stored
    private String lontitude;
    private String latitude;
    private String deviceType;

    public P12LoginBean(String bindCode, String bindToken, String idToken, String enterpriseId,
                        String clientVersion, String lontitude, String latitude, String deviceType) {
        this.bindCode = bindCode;
        this.bindToken = bindToken;
        this.idToken = idToken;
        this.enterpriseId = enterpriseId;
        this.clientVersion = clientVersion;
        this.lontitude = lontitude;
        this.latitude = latitude;
        this.deviceType = deviceType;
    }
}
