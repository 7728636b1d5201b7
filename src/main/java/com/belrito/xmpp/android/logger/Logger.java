package com.belrito.xmpp.android.logger;

import com.belrito.android.utils.Log;

/**
 * 
 * Static class for logger usage.
 * 
 */
public class Logger {

	/** Tags for the logger */
	public static final String CORE_TAG = "com.belrito.xmpp.android.core";
	/**
	 * Each tag names the area a message comes from; callers pass one of these constants to the
	 * methods below.
	 */
	public static final String UI_TAG = "com.belrito.xmpp.android.ui";
	public static final String SERVICE_TAG = "com.belrito.xmpp.android.service";
	public static final String DATABASE_TAG = "com.belrito.xmpp.android.database";
	public static final String PREFERENCES_TAG = "com.belrito.xmpp.android.preference";
	public static final String NORTIFICATIONS_TAG = "com.vivo.im.android.notification";

	/**
	 * Log trace message
	 * 
	 * @param message
	 *            the message to trace
	 */
	public static void logTrace(String tag, String message) {
		// Trace messages go out at debug level under the given tag.
		Log.d(tag, message);
	}

	/**
	 * Log error message
	 * 
	 * @param message
	 *            the message to log.
	 */
	public static void logError(String tag, String message) {
		Log.e(tag, message);
	}

	/**
	 * Log error message
	 * 
	 * @param message
	 *            the message to log.
	 * @param e
	 *            the exception to log.
	 */
	public static void logError(String tag, String message, Throwable e) {
		// The throwable goes along with the message so its stack trace is logged too.
		Log.e(tag, message, e);
	}
}
