/*
 * Declares the four connection-state events a listener receives; none of them takes arguments.
 */
package com.belrito.android.common.jni;

public interface SipConnectionJniCallbacks {
	void onConnectionFailed();

	void onConnected();

	void onConnectionLost();

	void onDisconnected();
}
