/*
 * Holds the account, password and sign-in choices that the login tabs read and update in place. A
 * password passed to a constructor is kept only when remember-password is true; the setters apply
 * no such rule.
 */
package com.welmelin.android.common.widget.stub;

import android.text.TextUtils;

public class SigningUserInfo {

  private String account;

  private String password;

  private boolean rememberPassword;

  private boolean autoSignin;

  private String dmUrl;

  /**
   * For example, rememberPassword false with password p leaves the password null. getPassword then
   * returns an empty string and hasCredentials is false.
   */
  public SigningUserInfo(String account, String password, boolean rememberPassword,
                         boolean autoSignin) {
    super();
    this.account = account;
    if (rememberPassword) {
      this.password = password;
    }
    this.rememberPassword = rememberPassword;
    this.autoSignin = autoSignin;
  }

  @Deprecated
  public SigningUserInfo(String account, String password, boolean rememberPassword,
      boolean autoSignin, String dmUrl) {
    super();
    this.account = account;
    if (rememberPassword) {
      this.password = password;
    }
    this.rememberPassword = rememberPassword;
    this.autoSignin = autoSignin;
    this.dmUrl = dmUrl;
  }

  public boolean hasCredentials() {
    return !TextUtils.isEmpty(account) && !TextUtils.isEmpty(password);
  }

  /**
   * Returns an empty string for null, so callers can use string methods directly; getDmUrl does
   * not do this.
   */
  public String getAccount() {
    return account != null ? account : "";
  }

  public void setAccount(String account) {
    this.account = account;
  }

  public String getPassword() {
    return password != null ? password : "";
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public boolean getRememberPassword() {
    return rememberPassword;
  }

  public void setRememberPassword(boolean rememberPassword) {
    this.rememberPassword = rememberPassword;
  }

  public boolean getAutoSignin() {
    return autoSignin;
  }

  public void setAutoSignin(boolean autoSignin) {
    this.autoSignin = autoSignin;
  }

  /**
   * dmUrl is not reset here.
   */
  public void clear() {
    account = null;
    password = null;
    rememberPassword = false;
    autoSignin = false;
  }

  public String getDmUrl() {
    return dmUrl;
  }

}
