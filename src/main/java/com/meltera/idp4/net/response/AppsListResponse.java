/*
 * Serializable response carrying the list of IDPApp entries in applicationList, beside the
 * inherited BaseResponse fields.
 */
package com.meltera.idp4.net.response;

import com.meltera.idp4.domain.IDPApp;

import java.io.Serializable;
import java.util.List;

public class AppsListResponse extends BaseResponse implements Serializable {

  private static final long serialVersionUID = 8276772193300515322L;

  public List<IDPApp> applicationList;

}
