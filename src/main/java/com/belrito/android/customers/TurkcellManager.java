/*
 * Starts a third-party ID login with a fixed app id, and tells whether the app points at one
 * operator's server from the stored server URL. Both methods are static and keep no state.
 */
package com.belrito.android.customers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.ralvetro.turkcellsdk.listener.TurkcellIdListener;
import com.ralvetro.turkcellsdk.manager.TurkcellIdManager;

public class TurkcellManager {

	private static final String APP_ID = "YOUR_APP_ID";
	
	public static void login(Activity activity, TurkcellIdListener listener) {
		// A new manager is created on every call, so this class keeps nothing between login
		// attempts.
		TurkcellIdManager turkcellIdManager = new TurkcellIdManager();
		turkcellIdManager.login(activity, APP_ID, listener);
	}

	/**
	 * True only when a stored server URL is non-empty and contains the operator's host string; a
	 * null or empty URL gives false.
	 */
	public static boolean isTurkcellBuild(Context ctx) {
		String dmUri = UCSharedPreference.getServerUrl();
		if (!TextUtils.isEmpty(dmUri) && dmUri.contains("mobile-operator.example")) {
			return true;
		}
		return false;
	}
}
