package com.belrito.xmpp.android.core;

/**
 * Listener for chat events, kept by ListenerHolder.
 */
public interface ChatEventsListener {
}
