/*
 * Holds the user's own presence status and message, publishes changes through either the
 * SIP-simple or the XMPP manager, and tells registered listeners after each change. Permanent
 * changes go through changePresence. Call, idle and return-to-normal events use the temporary
 * publish path, which sends only while a connection is up. notifyNormal restores the stored values
 * by reading them back from the active manager. Connection events reload or clear the status
 * without publishing anything.
 */
package com.belrito.android.xmpp;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.sipsimple.SipSimpleManager;
import com.belrito.android.utils.BackgroundToast;

import java.util.ArrayList;

public class OwnPresenceManager {

    private ArrayList<OwnPresenceChangedListener> presenceListeners;

    // 0 = offline, 3 = away, 5 = busy, 100 = online
    private int status = 0;

    private String message = "";

    private ClientCommonApplication app;

    /**
     * Before any connection the status stays 0 (offline) and the message stays empty, because the
     * values are loaded only when XMPP or SIP-simple is connected.
     */
    public OwnPresenceManager() {
        presenceListeners = new ArrayList<OwnPresenceChangedListener>();
        app = ClientCommonApplication.getInstance();
        if (app.isXmppConnected() || app.isSipSimpleConnected()) {
			populatePresenceFromPreference();
        }
    }

    /**
     * Reloads the stored status and message and notifies listeners, then republishes them as
     * temporary presence, which replaces an earlier idle or in-call state. Does nothing while
     * neither connection is up.
     */
    public void notifyNormal() {
        if (app.isXmppConnected() || app.isSipSimpleConnected()) {
			updateOwnPresence();
			publishTempPresence(status, message);
        }
    }

    public void notifyInCall() {
        String newMessage = app.getString(R.string.incall_status);
        changeTempPresence(5, newMessage);
    }

    /**
     * Keeps the current message and changes only the status, to away (3).
     */
    public void notifyIdle() {
        String newMessage = message;
        changeTempPresence(3, newMessage);
    }

    public void addOwnPresenceChangedListener(OwnPresenceChangedListener listener) {
        presenceListeners.add(listener);
    }

    public void removeOwnPresenceChangedListener(OwnPresenceChangedListener listener) {
        presenceListeners.remove(listener);
    }

    /**
     * Publishes first, then stores the values and notifies listeners. The fields and listeners
     * update even when publishing only shows the unavailable toast.
     */
    public void changePresence(int newStatus, String newMessage) {
        publishPresence(newStatus, newMessage);

        status = newStatus;
        message = newMessage;
        for (OwnPresenceChangedListener listener : presenceListeners) {
            listener.onPresenceChanged();
        }
    }
    
    /**
     * Same order as changePresence but through the temporary publish path. That path sends nothing
     * when neither connection is up, yet the local state and listeners still change.
     */
    private void changeTempPresence(int newStatus, String newMessage) {
        publishTempPresence(newStatus, newMessage);

        status = newStatus;
        message = newMessage;
        for (OwnPresenceChangedListener listener : presenceListeners) {
            listener.onPresenceChanged();
        }
    }

    /**
     * Tells about the presence status of the current user.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Tells if the presence of the current user is away
     * 
     * @return true if user is away otherwise false.
     */
    public boolean isAway() {
        return status == 3;
    }
    
    /**
     * Tells if the presence of the current user is available
     * 
     * @return true if user is online otherwise false.
     */
    public boolean isOnline() {
        return status == 100;
    }

    public boolean isOffline() {
        return status == 0;
    }

    public boolean isBusy() {
        return status == 5;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Reloads the own presence when the connection is restored.
     */
    public void onConnectionRestored() {
        populatePresenceFromPreference();
        for (OwnPresenceChangedListener listener : presenceListeners) {
            listener.onPresenceChanged();
        }
    }

    public void updateOwnPresence() {
        populatePresenceFromPreference();
        for (OwnPresenceChangedListener listener : presenceListeners) {
            listener.onPresenceChanged();
        }
    }

    /**
     * Marks the own presence offline when the connection is lost.
     */
    public void onConnectionLost() {
        // Only the status is reset to offline; the message keeps its last value.
        status = 0;

        for (OwnPresenceChangedListener listener : presenceListeners) {
            listener.onPresenceChanged();
        }
    }

    /**
     * XMPP takes precedence when both are enabled. With neither enabled, the fields stay
     * unchanged.
     */
    private void populatePresenceFromPreference() {
        if (app.isXmppEnabled()) {
			XmppManager xmppManager = app.getXmppManager();
			status = xmppManager.getCurrentUserStatus();
			message = xmppManager.getCurrentUserMessage();
			} else if (app.isSipSimpleEnabled()) {
			SipSimpleManager sipSimpleManager = app.getSipSimpleManager();
			status = sipSimpleManager.getCurrentUserStatus();
			message = sipSimpleManager.getCurrentUserMessage();
        } 
    }

    /**
     * Shows a toast when XMPP is disabled and SIP-simple is not connected. Otherwise it uses
     * SIP-simple whenever that is enabled and XMPP in every other case, the reverse of the
     * precedence in populatePresenceFromPreference.
     */
    private void publishPresence(int newStatus, String newMessage) {
		if (!app.isXmppEnabled() && !app.isSipSimpleConnected()) {
            BackgroundToast.show(app, app.getString(R.string.xmpp_not_available));
		} else if (app.isSipSimpleEnabled()) {
			SipSimpleManager sipSimpleManager = app.getSipSimpleManager();
			sipSimpleManager.publishPresence(newStatus, newMessage);
        } else {
			XmppManager xmppManager = app.getXmppManager();
			xmppManager.publishPresence(newStatus, newMessage);
        }
    }
    
    private void publishTempPresence(int newStatus, String newMessage) {
        if (app.isXmppConnected() || app.isSipSimpleConnected()) {
			if (app.isSipSimpleEnabled()) {
                app.getSipSimpleManager().publishTempPresence(newStatus, newMessage);
            } else {
                app.getXmppManager().publishTempPresence(newStatus, newMessage);
            }
            }
        }
    
}
