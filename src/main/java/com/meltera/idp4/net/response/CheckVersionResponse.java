/*
 * Holds the result of a version check: a type code, the version text, a download URL and the new
 * version string. The constructor sets all four together, and each can be changed later through
 * its setter.
 */
package com.meltera.idp4.net.response;

public class CheckVersionResponse extends BaseResponse {

  /**
   * A plain int code, passed in and returned as given; this class does not interpret its values.
   */
  private int type;
  private String versionInfo;
  private String downloadURL;
  private String newVersion;

  public CheckVersionResponse(int type, String versionInfo, String downloadURL, String newVersion) {
    this.type = type;
    this.versionInfo = versionInfo;
    this.downloadURL = downloadURL;
    this.newVersion = newVersion;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public String getVersionInfo() {
    return versionInfo;
  }

  public void setVersionInfo(String versionInfo) {
    this.versionInfo = versionInfo;
  }

  public String getDownloadURL() {
    return downloadURL;
  }

  public void setDownloadURL(String downloadURL) {
    this.downloadURL = downloadURL;
  }

  public String getNewVersion() {
    return newVersion;
  }

  public void setNewVersion(String newVersion) {
    this.newVersion = newVersion;
  }

}
