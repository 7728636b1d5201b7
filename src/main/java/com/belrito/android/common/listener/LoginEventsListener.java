package com.belrito.android.common.listener;

/**
 * Interface to be used with login and logout events.
 *
 * Methods of this class are expected to be called by the login procedure.
 * The implementers of this class should use this callback to get the login
 * progress information and update the UI accordingly.
 *
 */
public interface LoginEventsListener
{
    /**
     * Callback method for the successful login.
     */
    void onLoginSuccess();

    /**
     * Callback method for the unsuccessful login.
     *
     * @param reason the reason for unsuccessful login
     */
    void onLoginFailed(String reason);

    /**
     * Callback method for the unsuccessful XMPP login.
     */
    void onXMPPConnectionUnauthorised();
    
    /**
     * Callback method for the logout operation.
     */
    void onLogoutSuccess();

    /**
     * Callback method for a login that requires confirmation.
     */
	void onLoginRequiresConfirmation();	
}
