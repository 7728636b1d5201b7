/*
 * Keeps the in-memory session state of the XMPP client: a connection state code, the Smack
 * ChatManager with the chats opened through it, user ids that sent a message without an existing
 * chat, contact vCards keyed by a string id, and the user id of the chat currently shown.
 * addActiveChats needs setChatManager to have run first, because activeChats starts as null and
 * clearAppState sets it back to null.
 */
package com.belrito.xmpp.android.core.util;

import com.belrito.xmpp.android.core.XMPPVCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;

@SuppressWarnings("javadoc")
public class AppState {

	public static final int STATE_OFFLINE = 1000;
	public static final int STATE_CONNECTED = 2000;
	public static final int STATE_ONLINE = 3000;
	public static final int STATE_CONNECTING = 4000;
	public static final int STATE_ERROR_WHILE_CONNECTING = 5000;
	
	/**
	 * Starts offline, and clearAppState does not reset it, so callers must set the state
	 * themselves after a disconnect.
	 */
	private int state = STATE_OFFLINE; 
	
	private ChatManager chatManager;
	
	private ArrayList<Chat> activeChats;
	
	private ArrayList<String> newChats = new ArrayList<String>(); // users that sent a message without an existing chat
	
	private HashMap<String, XMPPVCard> contactCards = new HashMap<String, XMPPVCard>();
	
	private String currentChat;
	
	public void setState(int state) {
		this.state = state;

	}
	
	public int getState() {
		return this.state;
	}
	
	/**
	 * Empties the session data but leaves the connection state as it is.
	 */
	public void clearAppState() {
		chatManager = null;
		activeChats = null;
		newChats.clear();
		contactCards.clear();
		currentChat = null;
	}
	
	/**
	 * Only STATE_ONLINE counts as connected, so STATE_CONNECTED returns false here.
	 */
	public boolean isConnected() {
		if (state == STATE_ONLINE) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setChatManager(ChatManager chatManager) {
		this.chatManager = chatManager;
		// Each new chat manager starts an empty chat list, which drops the chats tracked for the
		// previous one.
		this.activeChats = new ArrayList<Chat>();
	}
	
	public ChatManager getChatManager() {
		return chatManager;
	}
	
	/**
	 * The check uses equals, so adding a chat that is already tracked does nothing.
	 */
	public void addActiveChats(Chat newChat) {
		if (! activeChats.contains(newChat)) {
			activeChats.add(newChat);			
		}
	}
	
	public ArrayList<Chat> getActiveChats() {
		return activeChats;
	}
	
	/**
	 * Duplicates are stored, and removeNewChat deletes every copy of the id.
	 */
	public void addNewChat(String userId) {
		newChats.add(userId);
	}
	
	public void removeNewChat(String userId) {
		Iterator<String> iterator = newChats.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().equals(userId)) {
				iterator.remove();
			}
		}
	}
	
	public boolean isNewChat(String userId) {
		for (String chat : newChats) {
			if (chat.equals(userId)) {
				return true;
			}
		}
		return false;
	}
	
	public int getNewChatsSize() {
		return newChats.size();
	}
	
	public void setCurrentChat(String userId) {
		this.currentChat = userId;
	}
	
	public String getCurrentChat() {
		return currentChat;
	}
	
	/**
	 * The map replaces the current one and may be null; getVCard and addContactVCard both handle a
	 * null map.
	 */
	public void setContactVCards(HashMap<String, XMPPVCard> contactCards) {
		this.contactCards = contactCards;
	}
	
	public XMPPVCard getVCard(String uri) {
		if (contactCards != null) {
			return contactCards.get(uri);
		}
		return null;
	}
	
	public void addContactVCard(String user, XMPPVCard xmppCard) {
		if (contactCards ==null) {
			contactCards = new HashMap<String, XMPPVCard>();
		}
		contactCards.put(user, xmppCard);
	}
}
