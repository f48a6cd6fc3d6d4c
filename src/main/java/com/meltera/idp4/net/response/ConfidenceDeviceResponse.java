/*
 * Response whose detail field is a list of ConfidenceDevice entries, beside the BaseResponse
 * fields.
 */
package com.meltera.idp4.net.response;

import com.meltera.idp4.domain.ConfidenceDevice;

import java.util.List;

public class ConfidenceDeviceResponse extends BaseResponse {

  public List<ConfidenceDevice> detail;

}
