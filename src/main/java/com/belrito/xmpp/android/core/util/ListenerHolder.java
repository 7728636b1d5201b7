/*
 * Keeps five separate lists of listeners for roster, chat manager, core, chat and subscription
 * events, each with its own add, remove and get method. The getters return the stored lists
 * themselves, not copies, so changes a caller makes to a returned list change who is registered.
 */
package com.belrito.xmpp.android.core.util;

import com.belrito.xmpp.android.core.ChatEventsListener;
import com.belrito.xmpp.android.core.CoreEventsListener;
import com.belrito.xmpp.android.core.SubscribtionListener;

import java.util.ArrayList;

import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.RosterListener;

public class ListenerHolder {

	/**
	 * Each list keeps insertion order and allows duplicates, so adding the same listener twice
	 * registers it twice.
	 */
	private ArrayList<RosterListener> rosterListeners = new ArrayList<RosterListener>();
	private ArrayList<ChatManagerListener> chatListeners = new ArrayList<ChatManagerListener>();
	private ArrayList<CoreEventsListener> coreEventsListeners = new ArrayList<CoreEventsListener>();
	private ArrayList<ChatEventsListener> chatEventsListeners = new ArrayList<ChatEventsListener>();
	private ArrayList<SubscribtionListener> subscribtionListeners = new ArrayList<SubscribtionListener>();

	public void addRosterListener(RosterListener listener) {
		rosterListeners.add(listener);
	}

	/**
	 * ArrayList.remove deletes only the first entry equal to the listener; if the listener is not
	 * in the list, nothing changes.
	 */
	public void removeRosterListener(RosterListener listener) {
		rosterListeners.remove(listener);
	}

	/**
	 * Iterating this list while a listener is added or removed makes ArrayList's iterator throw
	 * ConcurrentModificationException.
	 */
	public ArrayList<RosterListener> getRosterListeners() {
		return rosterListeners;
	}

	public void addChatManagerListener(ChatManagerListener listener) {
		chatListeners.add(listener);
	}

	public void removeChatManagerListener(ChatManagerListener listener) {
		chatListeners.remove(listener);
	}

	public ArrayList<ChatManagerListener> getChatManagerListeners() {
		return chatListeners;
	}

	public void addCoreEventsListener(CoreEventsListener listener) {
		coreEventsListeners.add(listener);
	}

	public void removeCoreEventsListener(CoreEventsListener listener) {
		coreEventsListeners.remove(listener);
	}

	public ArrayList<CoreEventsListener> getCoreEventsListeners() {
		return coreEventsListeners;
	}

	public void addChatEventsListener(ChatEventsListener listener) {
		chatEventsListeners.add(listener);
	}

	public void removeChatEventsListener(ChatEventsListener listener) {
		chatEventsListeners.remove(listener);
	}

	public ArrayList<ChatEventsListener> getChatEventsListeners() {
		return chatEventsListeners;
	}

	public void addSubscribtionListener(SubscribtionListener listener) {
		subscribtionListeners.add(listener);
	}

	public void removeSubscribtionListener(SubscribtionListener listener) {
		subscribtionListeners.remove(listener);
	}

	/**
	 * Returns the list filled by addSubscribtionListener, even though its name is spelled
	 * differently.
	 */
	public ArrayList<SubscribtionListener> getSubscriptionListeners() {
		return subscribtionListeners;
	}

}
