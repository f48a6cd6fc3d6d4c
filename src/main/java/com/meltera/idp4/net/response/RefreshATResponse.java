/*
 * Response carrying one AccessTokenDto through a getter and setter, beside the inherited
 * BaseResponse fields.
 */
package com.meltera.idp4.net.response;

import com.meltera.idp4.domain.AccessTokenDto;

public class RefreshATResponse extends BaseResponse {

  private AccessTokenDto accessTokenDto;

  public AccessTokenDto getAccessTokenDto() {
    return accessTokenDto;
  }

  public void setAccessTokenDto(AccessTokenDto accessTokenDto) {
    this.accessTokenDto = accessTokenDto;
  }
}
