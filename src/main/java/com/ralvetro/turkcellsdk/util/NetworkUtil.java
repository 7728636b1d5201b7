/*
 * Network helpers: the base address the SDK calls go to, and a check that the device is currently
 * on a cellular connection.
 */
package com.ralvetro.turkcellsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/**
	 * The proxy server all SDK calls go to; the system property turkcellsdk.proxy.url points it
	 * elsewhere (a test server).
	 */
	public static final String PROXY_SERVER_URL = System.getProperty("turkcellsdk.proxy.url", "https://sdk.turkcell.com.tr/TurkcellSDKProxyServer/");

	/**
	 * True only when the active network is connected and is a mobile (cellular) one.
	 */
	public static boolean isActiveNetworkMobile(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, info is null and the result is false; a connected Wi-Fi network
		// also gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
