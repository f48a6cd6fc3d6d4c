/*
 * Response whose detail field holds the app's BasicAppInfo, beside the BaseResponse fields.
 */
package com.meltera.idp4.net.response;

import com.meltera.idp4.domain.BasicAppInfo;

public class AppLoginInfoResponse extends BaseResponse {

  public BasicAppInfo detail;

}
