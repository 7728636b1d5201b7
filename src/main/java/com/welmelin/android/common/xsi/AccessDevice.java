/*
 * Holds one device entry of the user, filled field by field through its setters, with
 * isDeviceMobile classifying the device by its type text.
 */
package com.welmelin.android.common.xsi;

/**
 * One access device of the user, as listed by the XSI devices request.
 */
public class AccessDevice {

	/**
	 * Matched as a lowercase substring of deviceType.
	 */
	private static final String MOBILE = "mobile";

	private String deviceName;

	private String deviceType;

	private String deviceTypeUrl;

	private String userName;

	private String password;

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceTypeUrl() {
		return deviceTypeUrl;
	}

	public void setDeviceTypeUrl(String deviceTypeUrl) {
		this.deviceTypeUrl = deviceTypeUrl;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * A device whose type names it a mobile client, for example "Business Communicator - Mobile".
	 */
	public boolean isDeviceMobile() {
		// Case is folded before the search, so "MOBILE" and "Mobile" both count; a null type is
		// never mobile.
		return deviceType != null && deviceType.toLowerCase().contains(MOBILE);
	}
}
