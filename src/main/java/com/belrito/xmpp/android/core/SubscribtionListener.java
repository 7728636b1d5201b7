/*
 * Callbacks for subscribe and unsubscribe requests and their failures, each keyed by a JID string.
 */
package com.belrito.xmpp.android.core;

public interface SubscribtionListener {

	public void onSubscribeRequested(String jid);

	public void onUnSubscribeRequested(String jid);

	public void onSubscribeFailed(String jid);
	
	public void onUnSubscribeFailed(String jid);
}
