/*
 * Connects each newly created XMPP chat to the app's message handling. It first resolves the chat
 * participant to a contact, looking it up and otherwise creating one from the participant address.
 * It then checks whether a chat bean with a live chat already exists for that contact. If not, it
 * strips every message listener from the chat and registers the shared XMPPMessageUIListener in
 * their place. One instance serves the whole process, and each getInstance call replaces its
 * context, which is later handed to the message listener.
 */
package com.welmelin.android.common.service;

import android.content.Context;

import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.welmelin.android.common.bo.ChatBean;
import com.welmelin.android.common.chat.MockMSRPChatManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;

public class XMPPChatManagerUIListener implements ChatManagerListener{
	private static final String TAG = "XMPPChatManagerUIListener";

	/**
	 * Global Context object
	 */
	private Context context = null;
	
	/**
	 * Shared instance, created lazily inside getInstance while holding the class lock.
	 */
	private static XMPPChatManagerUIListener instance = null;

	/**
	 * Constructor
	 */
	private XMPPChatManagerUIListener(Context context) {
		this.context = context;
	}
	
	/**
	 * Synchronized on the class so that two first callers cannot both construct an instance; on
	 * later calls the stored context is overwritten, so the most recent caller's context is the
	 * one used afterwards.
	 */
	public static synchronized XMPPChatManagerUIListener getInstance(Context context) {
		if (instance == null) {
			instance = new XMPPChatManagerUIListener(context);
		} else {
			instance.setContext(context);
		}
		Log.d(TAG, "getInstance# instance = " +instance);
		return instance;
	}

	private void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		org.jivesoftware.smack.Chat xmppChat = chat;
		Log.d(TAG, "chatCreated# chat = " + xmppChat + ", createdLocally = " + createdLocally);

		// A null chat is ignored without touching listeners or contacts.
		if (xmppChat == null) {
			Log.d(TAG, "chatCreated# xmpp chat is null, skipping...");
			return;
		}
		
		// The lookup uses the participant string exactly as the chat reports it; only if both the
		// lookup and the creation fail is the chat left without a listener.
		Contact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(
				xmppChat.getParticipant());
		
		if (contact == null) {
			Log.d(TAG, String.format("chatCreated# there is no contact in a contacts list with uri = %s, try to create contact from chat participant ...", xmppChat.getParticipant()));
			contact = ClientCommonApplication.getInstance().getXmppContactManager().createContactFromParticipant(xmppChat.getParticipant());
			
			if (contact == null) {
				Log.d(TAG, String.format("chatCreated# create contact from participant with uri = %s failed ...", xmppChat.getParticipant()));
				return;
			}
		}
		
		// A bean that exists but has no chat attached does not count as existing, so the listener
		// is still installed in that case.
		ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(contact.getUri());
		
		if (chatBean != null && chatBean.getChat() != null) {
			Log.d(TAG, String.format("chatCreated# chat bean for contact with uri = %s already exists, skipping...", xmppChat.getParticipant()));
			return;
		}
		
		//clean old listeners
		ArrayList<MessageListener> oldListeners = new ArrayList<MessageListener>();
		for (Iterator<MessageListener> iterator = xmppChat.getListeners().iterator(); iterator
				.hasNext();) {
			MessageListener messageListener = iterator.next();
			oldListeners.add(messageListener);
		}
		for (Iterator<MessageListener> iterator = oldListeners.iterator(); iterator
				.hasNext();) {
			MessageListener messageListener = iterator.next();
			xmppChat.removeMessageListener(messageListener);
		}
		// Registration goes through the XMPP manager, with the message listener bound to this
		// object's current context.
		ClientCommonApplication.getInstance().getXmppManager().addListener(xmppChat, XMPPMessageUIListener.getInstance(context));
			
	}

}
