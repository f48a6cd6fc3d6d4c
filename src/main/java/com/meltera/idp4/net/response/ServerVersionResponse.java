/*
 * Standalone holder for one version string, set by the constructor and stored as idpVersion.
 */
package com.meltera.idp4.net.response;

public class ServerVersionResponse {
  private String idpVersion;

  public ServerVersionResponse(String version) {
    this.idpVersion = version;
  }
  public String getIdpVersion() {
    return idpVersion;
  }

  public void setIdpVersion(String idpVersion) {
    this.idpVersion = idpVersion;
  }
}
