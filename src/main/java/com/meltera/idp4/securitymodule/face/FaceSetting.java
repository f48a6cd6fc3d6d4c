/*
 * A plain serializable bean that holds the access key, secret, business id and business type used
 * for face authentication; each field has one getter and one setter, and nothing is validated or
 * derived.
 */
package com.meltera.idp4.securitymodule.face;

import java.io.Serializable;

//刷脸认证所用的密钥

public class FaceSetting implements Serializable {

    /**
     * A fixed id keeps serialized instances readable across builds as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 3920315168309126130L;

    private String AccessKey;

    private String AccessSecret;

    private String BizId;

    private String BizType;

    public void setAccessKey(String accessKey) {
        AccessKey = accessKey;
    }

    public void setAccessSecret(String accessSecret) {
        AccessSecret = accessSecret;
    }

    public void setBizId(String bizId) {
        BizId = bizId;
    }

    public void setBizType(String bizType) {
        BizType = bizType;
    }

    public String getAccessKey() {
        return AccessKey;
    }

    public String getAccessSecret() {
        return AccessSecret;
    }

    public String getBizId() {
        return BizId;
    }

    public String getBizType() {
        return BizType;
    }
}
