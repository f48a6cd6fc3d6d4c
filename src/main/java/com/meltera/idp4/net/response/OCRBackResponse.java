package com.meltera.idp4.net.response;

/**
 * What the ID-card OCR returns: the holder's name and ID number.
 */
public class OCRBackResponse {

  private String name;
  private String idnum;

  public String getName() {
    return name;
  }

  public String getIdnum() {
    return idnum;
  }
}
