/*
 * A typing notice and its cancel name the peer with the same string, so a listener can pair them.
 */
package com.belrito.android.xmpp;

/**
 * Chat-state (typing) notices received from a chat peer, keyed by the peer's bare JID.
 */
public interface INotificationListener {

    void onTypingNotification(String uri);

    void onTypingNotificationCanceled(String uri);
}
