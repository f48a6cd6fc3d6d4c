/*
 * Serializable bean with an enterprise's basic information: error number and messages, logo URL,
 * name, expiry state and date, contact email, status, and password and username policy fields. The
 * constructor fills only the error fields, the logo URL and the name. The rest keep their Java
 * defaults (null, false, 0) until their setters are called. toString lists every field.
 */
package com.meltera.idp4.net.response;

import java.io.Serializable;
import java.util.Arrays;

public class CompanyBaseInfoBean implements Serializable {
  private int errorNumber;
  /**
   * Kept as the same array that was passed in; getErrors and setErrors hand out and store the
   * reference without copying it.
   */
  private String[] errors;
  private String logoUrl;
  private String enterpriseName;
  private boolean expired;
  private String email;
  /**
   * Kept as a String; no date parsing happens in this class.
   */
  private String expiredDate;
  private boolean showPKIMobile;//是否展示移动手机pki认证

  /**
   * Free-form String status, whose values are not checked in this class.
   */
  private String status;
  private String pwdPolicyType;
  /**
   * An int, yet toString wraps it in quotes, e.g. passwordLength='8'.
   */
  private int passwordLength;
  private String usernamePolicy;


  /**
   * Uses Arrays.toString so errors prints its elements, e.g. [a, b], instead of the array's
   * identity; a null errors prints as null.
   */
  @Override public String toString() {
    return "CompanyBaseInfoBean{"
        + "errorNumber="
        + errorNumber
        + ", errors="
        + Arrays.toString(errors)
        + ", logoUrl='"
        + logoUrl
        + '\''
        + ", enterpriseName='"
        + enterpriseName
        + '\''
        + ", expired="
        + expired
        + ", email='"
        + email
        + '\''
        + ", expiredDate='"
        + expiredDate
        + '\''
        + ", showPKIMobile="
        + showPKIMobile
        + ", status='"
        + status
        + '\''
        + ", pwdPolicyType='"
        + pwdPolicyType
        + '\''
        + ", passwordLength='"
        + passwordLength
        + '\''
        + ", usernamePolicy='"
        + usernamePolicy
        + '\''
        + '}';
  }

  public String getEmail() {
    return email;
  }

  public boolean isShowPKIMobile() {
    return showPKIMobile;
  }

  public void setShowPKIMobile(boolean showPKIMobile) {
    this.showPKIMobile = showPKIMobile;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getExpiredDate() {
    return expiredDate;
  }

  public void setExpiredDate(String expiredDate) {
    this.expiredDate = expiredDate;
  }

  /**
   * Sets only four fields, so expired and showPKIMobile stay false, passwordLength stays 0 and the
   * other strings stay null.
   */
  public CompanyBaseInfoBean(int errorNumber, String[] errors, String logoUrl,
      String enterpriseName) {
    this.errorNumber = errorNumber;
    this.errors = errors;
    this.logoUrl = logoUrl;
    this.enterpriseName = enterpriseName;
  }

  public boolean isExpired() {
    return expired;
  }

  public void setExpired(boolean expired) {
    this.expired = expired;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public int getErrorNumber() {
    return errorNumber;
  }

  public void setErrorNumber(int errorNumber) {
    this.errorNumber = errorNumber;
  }

  public String[] getErrors() {
    return errors;
  }

  public void setErrors(String[] errors) {
    this.errors = errors;
  }

  public String getLogoUrl() {
    return logoUrl;
  }

  public void setLogoUrl(String logoUrl) {
    this.logoUrl = logoUrl;
  }

  public String getEnterpriseName() {
    return enterpriseName;
  }

  public void setEnterpriseName(String enterpriseName) {
    this.enterpriseName = enterpriseName;
  }

  public String getPwdPolicyType() {
    return pwdPolicyType;
  }

  public void setPwdPolicyType(String pwdPolicyType) {
    this.pwdPolicyType = pwdPolicyType;
  }

  public int getPasswordLength() {
    return passwordLength;
  }

  public void setPasswordLength(int passwordLength) {
    this.passwordLength = passwordLength;
  }

  public String getUsernamePolicy() {
    return usernamePolicy;
  }

  public void setUsernamePolicy(String usernamePolicy) {
    this.usernamePolicy = usernamePolicy;
  }
}
