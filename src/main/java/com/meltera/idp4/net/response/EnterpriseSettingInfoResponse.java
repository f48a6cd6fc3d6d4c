/*
 * Serializable response carrying two booleans, enableRealName and locked, beside the inherited
 * BaseResponse fields. Both stay false until they are set.
 */
package com.meltera.idp4.net.response;

import java.io.Serializable;

public class EnterpriseSettingInfoResponse extends BaseResponse implements Serializable {
  private boolean enableRealName;
  private boolean locked;

  public boolean isEnableRealName() {
    return enableRealName;
  }

  public void setEnableRealName(boolean enableRealName) {
    this.enableRealName = enableRealName;
  }

  public boolean isLocked() {
    return locked;
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
  }
}
