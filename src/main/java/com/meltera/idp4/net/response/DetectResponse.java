package com.meltera.idp4.net.response;

import com.meltera.idp4.domain.Face;

import java.util.List;

/**
 * Holds res_code of its own next to the inherited BaseResponse fields (message among them).
 */
public class DetectResponse extends BaseResponse{

  public String img_id;
  public int res_code;
  public int img_width;
  public int img_height;

  public List<Face> face;
}
