/*
 * Account bean that adds a nativeToken string to the fields inherited from BaseAccountBean.
 */
package com.meltera.idp4.net.response;

public class NativeAccountBean extends BaseAccountBean {

    private String nativeToken;

    public String getNativeToken() {
        return nativeToken;
    }

    public void setNativeToken(String nativeToken) {
        this.nativeToken = nativeToken;
    }
}
