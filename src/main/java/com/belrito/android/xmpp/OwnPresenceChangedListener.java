/*
 * Argument-free callback, so the listener learns only that the status or message changed.
 */
package com.belrito.android.xmpp;

/**
 * Told when the user's own presence status or message changes (OwnPresenceManager).
 */
public interface OwnPresenceChangedListener {

    void onPresenceChanged();
}
