/*
 * Response whose announcements field is a list of Trend entries, beside the BaseResponse fields.
 */
package com.meltera.idp4.net.response;

import com.meltera.idp4.domain.Trend;

import java.util.ArrayList;

public class TrendListResponse extends BaseResponse {

  public ArrayList<Trend> announcements;
}
