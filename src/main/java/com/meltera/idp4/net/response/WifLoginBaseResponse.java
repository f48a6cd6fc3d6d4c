/*
 * Standalone response, not a BaseResponse, holding a detail string and an int errorNum that stays
 * 0 until set.
 */
package com.meltera.idp4.net.response;

public class WifLoginBaseResponse {

  private String detail;
  private int errorNum;

  public String getDetail() {
    return detail;
  }

  public void setDetail(String detail) {
    this.detail = detail;
  }

  public int getErrorNum() {
    return errorNum;
  }

  public void setErrorNum(int errorNum) {
    this.errorNum = errorNum;
  }
}
