/*
 * Response whose detail field holds a Token, beside the BaseResponse fields.
 */
package com.meltera.idp4.net.response;

import com.meltera.idp4.domain.Token;

public class TokenResponse extends BaseResponse {

  public Token detail;

}
