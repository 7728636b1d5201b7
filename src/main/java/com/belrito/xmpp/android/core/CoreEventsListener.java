/*
 * Callback contract for core session events: login success or failure, a lost, unauthorised or
 * closed connection, roster and vCard arrival, new chats, a loaded address book, and group chat
 * room creation and invitations. It holds no state; implementers only receive results.
 */
package com.belrito.xmpp.android.core;

import com.belrito.xmpp.android.database.DBContact;
import com.belrito.xmpp.android.extended.Addressbook;

import java.util.ArrayList;

import org.jivesoftware.smackx.muc.MultiUserChat;

public interface CoreEventsListener {

	
	void onLoginSuccsessfull(boolean xmppLogin);

	void onLoginFailed(String reason, Throwable throwable, boolean refused);

	void onRosterRetrieved(ArrayList<DBContact> rosterList);
	
	void onVCardRetrieved(String jid);
	
	void onOwnVCardRetrieved(String rawData, byte[] imageData);
	
	void onConnectionLost();
	
	void onConnectionUnauthorised(Exception e);

	void onDisconnect();


	void onNewChat();
	
	void onAddressbookLoaded(Addressbook results);


	public void onGroupChatRoomCreated(MultiUserChat chat, String serverjid);


	public void onGroupChatInvitationReceived(String room, String inviter, String reason);
	
}
