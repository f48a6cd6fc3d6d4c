package com.meltera.idp4.net.response;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltera.idp4.domain.AccessTokenDto;
import com.meltera.idp4.domain.IDPUser;

import java.io.Serializable;

import unnamed.EncryptUtils;
import unnamed.LogUtils;

/**
 * Login reply carrying the access token, device authorization UUID, user info, auth key, server
 * time and a must-change-password flag. Static helpers work over the private "secret_sp"
 * preferences file. The secret and the new secret go in through EncryptUtils.encrypt and come out
 * through decrypt, while the admin flag is stored as a plain boolean.
 */
public class LoginResponse extends BaseResponse<LoginResponse> implements Serializable {

  public AccessTokenDto accessTokenDto;

  public String deviceAuthorizationUuid;

  public IDPUser userInfo;

  public PResponse authKeyDto;

  public String serverTime;

  public boolean needModifyPwd;
  /** 记录用户是否为管理员 */
  private boolean admin;

  /* 记录当前账号的密码 */
  public String secret;

  private static final String SECRET_SP = "secret_sp";
  public static final String SECRET_KEY = "secret_key";
  public static final String ADMIN_KEY = "admin_key";
  /** 记录当前密码加密之后的加密密码 */
  public static final String NEWSECRET_KEY = "newsecret_key";

  public boolean isAdmin() {
    return admin;
  }

  /**
   * Putting null for a key removes it from SharedPreferences, so later reads fall back to their
   * defaults; e.g. getAdminKey then returns false.
   */
  public static void deleteData(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(SECRET_SP, Context.MODE_PRIVATE);
    sharedPreferences.edit()
            .putString(SECRET_KEY, null)
            .putString(ADMIN_KEY, null)
            .putString(NEWSECRET_KEY, null)
            .apply();
  }

  /**
   * Gives callers the same preferences file the other helpers use, for reads or edits not covered
   * here.
   */
  public static SharedPreferences getLoginSp(Context context) {
    return context.getSharedPreferences(SECRET_SP, Context.MODE_PRIVATE);
  }

  /**
   * Passes the stored value, or null when no secret was saved, to EncryptUtils.decrypt.
   */
  public static String getSecret(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(SECRET_SP, Context.MODE_PRIVATE);
    return EncryptUtils.decrypt(sharedPreferences.getString(SECRET_KEY, null));
  }

  /**
   * Returns false when nothing has been stored under ADMIN_KEY.
   */
  public static boolean getAdminKey(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(SECRET_SP, Context.MODE_PRIVATE);
    return sharedPreferences.getBoolean(ADMIN_KEY, false);
  }

  /**
   * Encrypted with EncryptUtils before storing, like NEWSECRET_KEY; getSecret reverses it.
   */
  public static void storeSecret(Context context, String secret) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(SECRET_SP, Context.MODE_PRIVATE);
    sharedPreferences.edit()
            .putString(SECRET_KEY, EncryptUtils.encrypt(secret))
            .apply();
  }

  /**
   * Stored as a boolean, which getAdminKey reads back with false as its default.
   */
  public static void storeIsAdmin(Context context, boolean isAdmin) {
    LogUtils.logInfo("TAG", "isAdmin-->" + isAdmin);
    SharedPreferences sharedPreferences = context.getSharedPreferences(SECRET_SP, Context.MODE_PRIVATE);
    sharedPreferences.edit()
            .putBoolean(ADMIN_KEY, isAdmin)
            .apply();
  }

  /**
   * Kept under NEWSECRET_KEY, separate from the SECRET_KEY value, so both can be held at once;
   * getNewSecret decrypts it.
   */
  public static void storeNewSecret(Context context, String newSecret) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(SECRET_SP, Context.MODE_PRIVATE);
    sharedPreferences.edit()
            .putString(NEWSECRET_KEY, EncryptUtils.encrypt(newSecret))
            .apply();
  }

  public static String getNewSecret(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(SECRET_SP, Context.MODE_PRIVATE);
    return EncryptUtils.decrypt(sharedPreferences.getString(NEWSECRET_KEY, null));
  }

}
