/*
 * Response carrying one enterpriseId string, beside the BaseResponse fields.
 */
package com.meltera.idp4.net.response;

public class VerifyInviteQrCodeResponse extends BaseResponse {

  public String enterpriseId;

}
