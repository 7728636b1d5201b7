/*
 * Receives incoming XMPP chat messages, splitting them into typing notifications and real
 * messages. Messages with an empty body are treated as typing notifications and passed to the XMPP
 * manager's typing listener. A message with a body resolves or creates the sender's contact, may
 * show a chat invitation that creates a chat bean, and updates the bean's last message and time.
 * It stores a chat record while XMPP or SIP SIMPLE is connected. It then posts contact, message
 * and bean to a main-thread handler, which plays a sound or shows a notification. One instance is
 * shared, and every getInstance call swaps in the given context.
 */
package com.welmelin.android.common.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.ActivePacketExtension;
import com.belrito.android.xmpp.ComposingPacketExtension;
import com.belrito.android.xmpp.INotificationListener;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.welmelin.android.common.bo.ChatBean;
import com.welmelin.android.common.bo.SingleChatBean;
import com.welmelin.android.common.chat.MockMSRPChatManager;

import java.util.Date;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;

public class XMPPMessageUIListener implements MessageListener{
	private final String TAG = Log.getTagClient(XMPPMessageUIListener.class);
	/**
	 * Global Context object
	 */
	private Context context = null;
	
	private static XMPPMessageUIListener instance = null;
	
	/**
	 * Lock guarding creation of the shared instance.
	 */
	private static Object objectMutex = new Object();
	
	/**
	 * The handler's `what` code for a received message with a body.
	 */
	private static final int MESSAGE_RECEIVED = 2; 
	
	/**
	 * Bound to the main looper, so notification work runs on the UI thread whatever thread
	 * delivers the message.
	 */
	private MyHandler myHandler = null;

	/**
	 * Constructor
	 */
	private XMPPMessageUIListener(Context context) {
		this.context = context;
		myHandler = new MyHandler(Looper.getMainLooper());
	}
	
	/**
	 * Checked once without the lock for the common case and again under the lock, so two first
	 * callers do not both construct an instance; the existing instance always gets the caller's
	 * context.
	 */
	public static XMPPMessageUIListener getInstance(Context context) {
		if (instance != null) {
			instance.setContext(context);
			return instance;
		}
		synchronized(objectMutex) {
			if (instance != null) {
				instance.setContext(context);
				return instance;
			}
			if (instance == null) {
				instance = new XMPPMessageUIListener(context);
			}
		}
		
		return instance;
	}

	/**
	 * This method is not thread safe
	 */
	private void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void processMessage(Chat xmppChat, Message message) {

		Log.started(TAG, "processMessage()#started" + 
					 "   xmppChat=" + xmppChat +
					 "   message=" + message);
		
		// Only messages of type chat are handled; any other type returns without logging the
		// finish.
		if (message.getType() == Message.Type.chat) {
			ClientCommonApplication app = ClientCommonApplication.getInstance();
			XmppManager xmppManager = app.getXmppManager();

			String participant = xmppChat.getParticipant();
			// Drops the resource part, so "name@domain/resource" becomes "name@domain"; the bare
			// address is used for contact lookup and for typing callbacks.
			if (participant != null && participant.contains("/")) {
				participant = participant.split("/")[0];
			}

			// Both a null and an empty body count as a typing notification.
			boolean isTypingNotification = TextUtils.isEmpty(message.getBody());
			if (isTypingNotification) {
				handleTypingNotification(message, xmppManager.getTypingNotificationListener(),
						participant);
			} else {

				Contact contact = app.getXmppContactManager().findContactByXmppUri(participant);
                boolean isUnknownContact = false;
				if (contact == null) {
					Log.d(TAG, String.format("processMessage# there is no contact in a contacts list with uri = %s, try to create contact from chat participant ...", participant));
					contact = app.getXmppContactManager().createContactFromParticipant(participant);
					// Marks a contact created just now; this alone forces the invitation path
					// below when no bean is stored under the participant.
					isUnknownContact = true;

					if (contact == null) {
						Log.d(TAG, String.format("processMessage# create contact from participant with uri = %s failed ...", participant));
						return;
					}
				}
				
				ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(contact.getUri());
                // The bean check here looks up the bare participant, while chatBean above was
                // looked up by the contact's URI. For an unknown contact the incoming chat is
                // passed on; otherwise the manager's active chat for that URI is used.
                if (MockMSRPChatManager.getInstance().findChatByXmppUri(participant) == null &&
                        (xmppManager.isClosedChat(xmppChat) || isUnknownContact)) {
					// message from an unknown contact or a closed chat: announce a new chat and show the invitation
                    xmppManager.notifyNewChat(xmppChat, false);
                    if (isUnknownContact) {
                        showXMPPChatInvitationReceived(xmppChat, contact);
                    } else {
                        showXMPPChatInvitationReceived(xmppManager.getActiveChat(contact.getUri()), contact);
                    }

                } else if(chatBean == null || chatBean.getChat() == null ) {
                    // no usable chat bean yet: show the invitation again
                    showXMPPChatInvitationReceived(xmppManager.getActiveChat(contact.getUri()), contact);
                }
			
				// The invitation step may have just created a bean, so a missing bean is looked up
				// again.
				if(null == chatBean){
					chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(contact.getUri());
				}
                if (chatBean != null) {
		            chatBean.setLastMessage(message.getBody());
			        chatBean.setLastMessageTime(new Date());
			        // The cast requires the bean found for a contact URI to be a SingleChatBean;
			        // the new-message flag is raised only when isDifferentChat is true.
			        if(((SingleChatBean)chatBean).isDifferentChat()){
			        	chatBean.setHaveNewMessage();
			        }
                    
					// The record is stored only while connected, but listeners are notified of the
					// change either way.
					if(app.isXmppConnected() || app.isSipSimpleConnected()){
	                    MockMSRPChatManager.getInstance().addChatRecord(contact.getUri(), 
	                    								true,
														message.getBody());
					}
                    MockMSRPChatManager.getInstance().notifyChatChanged();
                    
                    android.os.Message msgToMain = new android.os.Message();
                	msgToMain.what = MESSAGE_RECEIVED;
                	// The handler reads this array by position: contact at 0, XMPP message at 1,
                	// bean at 2.
                	msgToMain.obj = new Object[]{contact, message, chatBean};
                	myHandler.sendMessage(msgToMain);	
                } else {
                	// Without a bean the message is still stored while connected, but no change
                	// notification or main-thread handling follows.
                	if(app.isXmppConnected() || app.isSipSimpleConnected()){
	                    // no chat bean: store the message record without notifying
	                    MockMSRPChatManager.getInstance().addChatRecordNoNotify(contact.getUri(), 
																			true,
																			message.getBody());
					}
				}
				
				Log.finished(TAG, "processMessage()#finished");
			}
		}
	}

	/**
	 * Classifies the notification by searching the message's serialized XML for the composing or
	 * active element name. Composing is checked first, so a message containing both reports
	 * typing. Anything else, or a null listener, is ignored.
	 */
	private void handleTypingNotification(Message message, INotificationListener listener,
			String participant) {
		if (listener != null) {
			if (message.toXML().contains(new ComposingPacketExtension().getElementName())) {
				listener.onTypingNotification(participant);
			} else if (message.toXML().contains(new ActivePacketExtension().getElementName())) {
				listener.onTypingNotificationCanceled(participant);
			}
		}
	}

	/**
	 * Does nothing unless XMPP or SIP SIMPLE is connected. It reuses the bean already stored for
	 * the contact's URI or creates one from the contact and the given chat. A system notification
	 * is shown only while the app runs in the background.
	 */
	private void showXMPPChatInvitationReceived(final org.jivesoftware.smack.Chat xmppChat, Contact contact) {
		
		ChatBean fakeChatBean = null;
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		if(app.isXmppConnected() || app.isSipSimpleConnected()){
			fakeChatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(contact.getUri());
			if(null == fakeChatBean){
				fakeChatBean = MockMSRPChatManager.getInstance().createChatBean(contact, xmppChat);
			}
			
			if (fakeChatBean != null) {
				if (app.isAppRunAtBackground()) {
					app.getAppNotificationManager().showXMPPMessageNotification(contact.getUri());
				}
			}
		}
	}
	
	private class MyHandler extends Handler{
        @SuppressWarnings("deprecation")
		public MyHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            if(MESSAGE_RECEIVED == msg.what){
            	Object[] objs = (Object[])msg.obj;
            	
            	Contact fromContact = (Contact)objs[0];
                Log.d(TAG, "MESSAGE_RECEIVED message = \"" + objs[0] +
            				"\" for chat = " +
            			MockMSRPChatManager.getInstance().getCurrentChat());
                Log.d(TAG, "MESSAGE_RECEIVED toUserUri = " + objs[1]);
            	
            	SingleChatBean scb = null;
                // A sound is played only when the current chat is a single chat and the screen is
                // off or the app is in the background.
                if(MockMSRPChatManager.getInstance().getCurrentChat() instanceof SingleChatBean){
                	scb = (SingleChatBean)MockMSRPChatManager.getInstance().getCurrentChat();
                	
                	PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                	if(!powerManager.isScreenOn() || 
                	    ClientCommonApplication.getInstance().isAppRunAtBackground()){
                		ClientCommonApplication.getInstance().getAppNotificationManager().playXMPPMessageSoundNotification();
                	}
                }
                
            	// A notification is shown unless the current chat is a single chat with this
            	// sender; if the current chat is not a SingleChatBean, scb stays null and the
            	// notification always appears.
            	if(null == scb || 
        			!scb.getContact().getUri().equals(fromContact.getUri())){
                    ClientCommonApplication.getInstance().getAppNotificationManager().showXMPPMessageNotification(fromContact.getUri());
            	}
            }
        }
    }

}
