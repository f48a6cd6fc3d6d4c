/*
 * Response whose announcements field is a list of IDPnotice entries, beside the BaseResponse
 * fields.
 */
package com.meltera.idp4.net.response;

import com.meltera.idp4.domain.IDPnotice;

import java.util.List;

public class NoticListResponse extends BaseResponse {

  public List<IDPnotice> announcements;

}
