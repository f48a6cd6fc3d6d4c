/*
 * Response whose detail field holds a Version, beside the BaseResponse fields.
 */
package com.meltera.idp4.net.response;

import com.meltera.idp4.domain.Version;

public class VersionResponse extends BaseResponse {

  public Version detail;

}
