package com.belrito.android.common.listener;

/**
 * Interface to be used with networking state information events.
 *
 */
public interface ConnectionEventListener
{
    /**
     * Callback method for the networking state changed to connected event.
     */
    void onXmppOnlyConnect();

    /**
     * Callback method for the networking state failed to connect event.
     */
    void onXmppOnlyConnectFailed();

    /**
     * Callback method for the networking offline parameters fetched and the login operation has
     * been started.
     */
    void onLoginXmppOnlyStarted();

    /**
     * Callback method for the networking onreconnected event.
     */
    void onReconnected();

    /**
     * Callback method for the networking state changed to disconnected event.
     */
    void onXMPPOnlyDisconnect();

    /**
     * The connection with XMPP server has been lost.
     */
    public void onConnectionLost();
    
    /**
	 * Callback method for the logout operation.
	 */
	void onLogoutXmppOnlyStarted();
}
