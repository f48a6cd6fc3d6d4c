package com.meltera.idp4.net.response;

/**
 * The user's real-person verification record; a non-empty username means verified.
 */
public class RealPersonAuthRecordResponse extends BaseResponse {

  private String username;

  public String getUsername() {
    return username;
  }
}
