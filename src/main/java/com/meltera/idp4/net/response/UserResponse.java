/*
 * Response whose detail field holds a User, beside the BaseResponse fields.
 */
package com.meltera.idp4.net.response;

import com.meltera.idp4.domain.User;

public class UserResponse extends BaseResponse {

  public User detail;

}
