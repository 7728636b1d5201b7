/*
 * Opens the account web flows (login, signup, password reset and password change) in a dialog
 * widget pointed at proxy URLs, and clears stored data on logout. Each flow builds a URL under the
 * proxy's account path with sender_client=android, the given app_id and client_version_num=2.0,
 * shows the dialog, and passes results to the supplied listener.
 */
package com.ralvetro.turkcellsdk.manager;

import android.app.Activity;

import com.ralvetro.turkcellsdk.listener.TurkcellIdListener;
import com.ralvetro.turkcellsdk.util.NetworkUtil;
import com.ralvetro.turkcellsdk.widget.TurkcellIdDialog;

public class TurkcellIdManager {
	private static final String TURKCELL_ID_URL=NetworkUtil.PROXY_SERVER_URL + "TurkcellID/";
	
	public void login(Activity activity, String appId, TurkcellIdListener resultListener)
	{
		TurkcellIdDialog turkcellID = new TurkcellIdDialog(activity, TURKCELL_ID_URL + "login?" + String.format("sender_client=%s&app_id=%s&client_version_num=%s", "android", appId, "2.0"), resultListener);
		turkcellID.show();
	}
	
	/**
	 * auto_login is sent as true only when it is requested and the active network is mobile. For
	 * example, isAutoLogin true on a non-mobile network sends auto_login=false.
	 */
	public void login(Activity activity, String appId, boolean isAutoLogin, TurkcellIdListener resultListener)
	{
		boolean isNetworkMobile = NetworkUtil.isActiveNetworkMobile(activity);
		boolean autoLogin = false;
		if(isAutoLogin)
		{
			autoLogin = isNetworkMobile;
		}
		TurkcellIdDialog turkcellID = new TurkcellIdDialog(activity, TURKCELL_ID_URL + "login?" + String.format("sender_client=%s&app_id=%s&client_version_num=%s&auto_login=%s", "android", appId, "2.0", autoLogin), resultListener);
		turkcellID.show();
	}
	
	public void signup(Activity activity, String appId, TurkcellIdListener resultListener)
	{
		TurkcellIdDialog turkcellID = new TurkcellIdDialog(activity, TURKCELL_ID_URL + "signup?" + String.format("sender_client=%s&app_id=%s&client_version_num=%s", "android", appId, "2.0"), resultListener);
		turkcellID.show();
	}
	
	public void resetPassword(Activity activity, String appId, TurkcellIdListener resultListener)
	{
		TurkcellIdDialog turkcellID = new TurkcellIdDialog(activity, TURKCELL_ID_URL + "resetPW?" + String.format("sender_client=%s&app_id=%s&client_version_num=%s", "android", appId, "2.0"), resultListener);
		turkcellID.show();
	}
	
	public void changePassword(Activity activity, String appId, TurkcellIdListener resultListener)
	{
		TurkcellIdDialog turkcellID = new TurkcellIdDialog(activity, TURKCELL_ID_URL + "changePW?" + String.format("sender_client=%s&app_id=%s&client_version_num=%s", "android", appId, "2.0"), resultListener);
		turkcellID.show();
	}
	
	public void logout(Activity activity)
	{
		// Mode 0 is MODE_PRIVATE. commit writes synchronously, so the data is already cleared when
		// logout returns.
		activity.getSharedPreferences("turkcellsdk-secure-area", 0)
	    .edit()
	    .clear()
	    .commit();
	}
}
