/*
 * Response adding result, similarity, dynamicode and res_code to the BaseResponse fields.
 */
package com.meltera.idp4.net.response;

public class VerifyResponse extends BaseResponse{

  public boolean result;
  public float similarity;
  public String dynamicode;
  public int res_code;

}
