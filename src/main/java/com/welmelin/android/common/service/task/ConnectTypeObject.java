/*
 * Holds sign-in settings, passed around as a plain value object. They cover the main account's
 * credentials with remember-password and auto-sign-in flags, a status string, separate XMPP
 * credentials with an enable flag, and Xsi credentials. The class has only getters and setters and
 * does no validation. Strings stay null and flags stay false until set.
 */
package com.welmelin.android.common.service.task;

public class ConnectTypeObject {
	private boolean rememberPassword;
	private boolean autoSignin;
	private String account;
	private String password;
	private String status;
	private String xmppAccount;
	private String xmppPassword;
	private boolean xmppEnabled;
	private String xsiAccount;
	private String xsiPassword;
	public void setAccount(String account) {
		this.account = account;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setRememberPassword(boolean rememberPassword) {
		this.rememberPassword = rememberPassword;
	}
	public String getAccount() {
		return account;
	}
	public String getPassword() {
		return password;
	}
	public boolean isRememberPassword() {
		return rememberPassword;
	}
	public boolean isAutoSignin() {
		return autoSignin;
	}
	public void setAutoSignin(boolean autoSignin) {
		this.autoSignin = autoSignin;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	/**
	 * The XMPP accessors read and write xmppAccount and xmppPassword, which are kept apart from
	 * the main account and password fields.
	 */
	public String getXMPPAccount() {
		return xmppAccount;
	}
	public void setXMPPAccount(String account) {
		this.xmppAccount = account;
	}
	public String getXMPPPassword() {
		return xmppPassword;
	}
	public void setXMPPPassword(String password) {
		this.xmppPassword = password;
	}
	public boolean isXMPPEnabled() {
		return xmppEnabled;
	}
	public void setXMPPEnabled(boolean xmppEnabled) {
		this.xmppEnabled = xmppEnabled;
	}
	/**
	 * The Xsi credentials likewise have their own fields, independent of both the main and the
	 * XMPP pairs.
	 */
	public String getXsiAccount() {
		return this.xsiAccount;
	}
	public void setXsiAccount(String account) {
		this.xsiAccount = account;
	}
	public String getXsiPassword() {
		return this.xsiPassword;
	}
	public void setXsiPassword(String password) {
		this.xsiPassword = password;
	}
}
