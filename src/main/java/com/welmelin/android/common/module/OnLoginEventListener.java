/*
 * Callbacks to start a login with credentials, cancel it, or start signing out.
 */
package com.welmelin.android.common.module;

public interface OnLoginEventListener {

	public void onStartLogin(String userName, String password, boolean saveCredentails, boolean skipOfflineMode);
	public void onCancelLogin();
	public void onStartSignout();

}
