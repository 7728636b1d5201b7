/*
 * Application class that logs its creation, then leaves all startup work to the shared client
 * application base class.
 */
package com.belrito.android;

import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.utils.Log;

public class WelmelinApplication extends ClientCommonApplication {
	private static final String TAG = "WelmelinApplication";

	/**
	 * Create the application.
	 */
	@Override
	public void onCreate() {
		Log.v(TAG, "onCreate()...");
		super.onCreate();
	}

}
