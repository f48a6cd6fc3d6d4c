/*
 * Response whose detail field holds a NativeAppLoginInfo, beside the BaseResponse fields.
 */
package com.meltera.idp4.net.response;

import com.meltera.idp4.domain.NativeAppLoginInfo;

public class NativeAppLoginInfoResponse extends BaseResponse {

  public NativeAppLoginInfo detail;

}
