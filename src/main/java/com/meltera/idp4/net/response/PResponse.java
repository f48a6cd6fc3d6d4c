/*
 * Serializable pair of an auth key and an info string, set together by the constructor. It is the
 * type of LoginResponse's authKeyDto field.
 */
package com.meltera.idp4.net.response;

import java.io.Serializable;

public class PResponse implements Serializable {

  private String  authKey;
  private String info;

  public PResponse(String authKey, String info) {
    this.authKey = authKey;
    this.info = info;
  }

  public String getAuthKey() {
    return authKey;
  }

  public void setAuthKey(String authKey) {
    this.authKey = authKey;
  }

  public String getInfo() {
    return info;
  }

  public void setInfo(String info) {
    this.info = info;
  }

  /**
   * Prints both values in full, authKey included.
   */
  @Override public String toString() {
    return "PResponse{"
        + "authKey='"
        + authKey
        + '\''
        + ", info='"
        + info
        + '\''
        + '}';
  }
}
