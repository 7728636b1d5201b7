/*
 * Connection state callbacks without arguments, so a listener learns only which change occurred.
 */
package com.belrito.android.common.connection;

/**
 * Interface to be used with XMPP connection state events.
 */
public interface XMPPConnectionListener {
	void onXMPPConnected();

	void onXMPPReconnected();

	void onXMPPConnectionFailed();

	void onXMPPConnectionUnauthorised();

	void onXMPPConnectionLost();

	void onXMPPDisconnected();
}
