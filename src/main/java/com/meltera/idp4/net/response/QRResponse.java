package com.meltera.idp4.net.response;

/**
 * Reply of a company QR link: the encrypted binding {authKey, info}. Either at the top level with
 * no code, or with code "200" under data (callers parse data into a QRResponse again).
 */
public class QRResponse extends BaseResponse {

  private String authKey;
  private String info;

  public String getAuthKey() {
    return authKey;
  }

  public String getInfo() {
    return info;
  }
}
