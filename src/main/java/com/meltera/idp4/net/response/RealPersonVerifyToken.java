/*
 * Serializable response with two strings, bizId and verifyToken, beside the inherited BaseResponse
 * fields.
 */
package com.meltera.idp4.net.response;

import java.io.Serializable;

public class RealPersonVerifyToken extends BaseResponse implements Serializable {

  /**
   * A fixed serialVersionUID keeps serialized instances compatible when the class changes.
   */
  private static final long serialVersionUID = 3781888265504439382L;
  /** 请求流水号 */
  private String bizId;
  /** 实人认证的 token */
  private String verifyToken;

  public String getBizId() {
    return bizId;
  }

  public void setBizId(String bizId) {
    this.bizId = bizId;
  }

  public String getVerifyToken() {
    return verifyToken;
  }

  public void setVerifyToken(String verifyToken) {
    this.verifyToken = verifyToken;
  }

  /**
   * Prints both bizId and verifyToken in full.
   */
  @Override public String toString() {
    return "RealPersonVerifyToken{"
        + "bizId='"
        + bizId
        + '\''
        + ", verifyToken='"
        + verifyToken
        + '\''
        + '}';
  }
}
