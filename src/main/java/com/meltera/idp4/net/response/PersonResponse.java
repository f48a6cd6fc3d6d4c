package com.meltera.idp4.net.response;

/**
 * Holds res_code and per-person counts beside the BaseResponse fields (message among them).
 */
public class PersonResponse extends BaseResponse{

  public int res_code;
  public String people_id;
  public String people_name;
  public int fingerprint_count;
  public int face_count;
  public int iris_count;
  public int crowd_count;

}
