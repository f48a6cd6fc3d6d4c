/*
 * Holds an enterprise's real-person authentication setting and saves parts of it to a private
 * SharedPreferences file. storeRealNameSetting writes the vendor name, the JSON config and the
 * enterprise UUID under separate keys. The static getVendor and getAuthConfigJson read the first
 * two back as strings, or return null when nothing was stored. The enabled flag lives only in the
 * object and is not persisted.
 */
package com.meltera.idp4.net.response;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class EnterpriseRealPersonSetting extends AbstractDto {
  private static final long serialVersionUID = -7535019712632740262L;
  /**
   * Name of the preferences file used by the store method and both static readers; all three keys
   * live in it.
   */
  private static final String SP = "enterprise_real_person_setting_sp";
  private static final String VENDOR_KEY = "enterprise_real_person_setting_vendor";
  private static final String AUTHCONFIGJSON_KEY =
      "enterprise_real_person_setting_authConfigJson";
  private static final String ENTERPRISEUUID_KEY =
      "enterprise_real_person_setting_enterpriseUuid";

  private String enterpriseUuid;
  private boolean enabled;
  /**
   * 实人认证使用的厂商
   */
  private RealPersonAuthVendor vendor;
  /**
   * 实人认证的配置（JSON）
   */
  private String authConfigJson;

  public String getEnterpriseUuid() {
    return enterpriseUuid;
  }

  public void setEnterpriseUuid(String enterpriseUuid) {
    this.enterpriseUuid = enterpriseUuid;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getAuthConfigJson() {
    return authConfigJson;
  }

  public void setAuthConfigJson(String authConfigJson) {
    this.authConfigJson = authConfigJson;
  }

  public RealPersonAuthVendor getVendor() {
    return vendor;
  }

  public void setVendor(RealPersonAuthVendor vendor) {
    this.vendor = vendor;
  }

  /**
   * Returns the stored enum name, which RealPersonAuthVendor.valueOf can map back to a constant.
   */
  public static String getVendor(Context context) {
    return context.getSharedPreferences(SP, Context.MODE_PRIVATE)
        .getString(VENDOR_KEY, null);
  }

  public static String getAuthConfigJson(Context context) {
    return context.getSharedPreferences(SP, Context.MODE_PRIVATE)
        .getString(AUTHCONFIGJSON_KEY, null);
  }

  /**
   * A null setting writes nothing. Each field is saved only when present, so a missing vendor or
   * an empty JSON or UUID leaves any earlier stored value in place.
   */
  public static void storeRealNameSetting(Context context, EnterpriseRealPersonSetting realNameSetting) {
    if (realNameSetting == null) {
      return ;
    }
    SharedPreferences sp = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
    if (realNameSetting.getVendor() != null) {
      // Stores the enum constant's name, e.g. ALI_CLOUD, not its label.
      sp.edit().putString(VENDOR_KEY, realNameSetting.getVendor().name()).apply();
    }
    if (!TextUtils.isEmpty(realNameSetting.getAuthConfigJson())) {
      sp.edit().putString(AUTHCONFIGJSON_KEY, realNameSetting.getAuthConfigJson()).apply();
    }
    if (!TextUtils.isEmpty(realNameSetting.getEnterpriseUuid())) {
      sp.edit().putString(ENTERPRISEUUID_KEY, realNameSetting.getEnterpriseUuid()).apply();

    }
  }

  /**
   * Leaves out authConfigJson.
   */
  @Override public String toString() {
    return "EnterpriseRealPersonSetting{"
        + "enterpriseUuid='"
        + enterpriseUuid
        + '\''
        + ", enabled="
        + enabled
        + ", vendor="
        + vendor
        + '}';
  }
}
