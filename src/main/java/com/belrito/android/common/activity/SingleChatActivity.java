/*
 * The screen for a one-to-one XMPP chat, built on ChatActivity. applyChatBean switches the screen
 * to a chat: it loads that chat's stored history into the list adapter, shows the contact's name
 * and presence icon, and marks the chat as current in MockMSRPChatManager. The send button starts
 * XMPPSendMessageTask. That task sends on a background thread, creating the Smack Chat on first
 * use, then stores the sent text as a history record. Typing state is held in the sentTyping flag,
 * which emptyNotification, the cancel paths and TypingTimoutThread all read and write, so a
 * composing notification is followed by a matching active notification.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.ActivePacketExtension;
import com.belrito.android.xmpp.ComposingPacketExtension;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.adapter.XMPPChatHistoryAdapter;
import com.welmelin.android.common.bo.ChatBean;
import com.welmelin.android.common.bo.SingleChatBean;
import com.welmelin.android.common.bo.XMPPContact;
import com.welmelin.android.common.chat.MockMSRPChatManager;
import com.welmelin.android.common.module.XMPPContactManager;
import com.welmelin.android.common.tab.ContactTabBase;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.HtmlUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.SmileyHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.packet.Message;

public class SingleChatActivity extends ChatActivity {
    private static final String TAG = Log.getTagClient(SingleChatActivity.class);
	/**
	 * Shows the chat partner's presence; it is looked up in initView and set by
	 * setContactPresenceStatus.
	 */
	protected ImageView presenceImageView;
    /**
     * Filled in onInitData, and again in applyChatBean when it is still null for a bean that has
     * no Chat yet.
     */
    private ChatManager xmppChatManager = null;
	/**
	 * True between a composing notification and the matching cancel. It is shared with
	 * TypingTimoutThread, which stops polling once it turns false.
	 */
	private boolean sentTyping;
	/**
	 * The most recently started timeout thread. A new composing notification marks it as canceled
	 * before it starts a replacement.
	 */
	private TypingTimoutThread typingTimoutThread;

	@Override
    protected void applyChatBean(ChatBean chatBean) {
        Log.started(TAG, "setChatBean()#started   chatBean=" + chatBean);

        // With no XMPP connection only a toast is shown, and the current bean, history and adapter
        // stay as they were.
        if (!ClientCommonApplication.getInstance().isXmppConnected()) {
            Toast.makeText(SingleChatActivity.this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
        } else {
            if (chatBean != null && chatBean.getChat() == null) {
                if (xmppChatManager == null)
                    xmppChatManager = xmppManager.getChatManager();
                Log.d(TAG, "setChatBean# xmppChatManager = " + xmppChatManager);
            }

            // Only a different bean triggers a full reload. Calling again with the same bean just
            // refreshes the existing adapter rows.
            if (currentChatBean != chatBean) {
                currentChatBean = chatBean;

                // Clears the input before loading, so a draft typed for the previous chat does not
                // carry over to the new one.
                editMessage.setText("");
                List<DBMessage> chatinfoList = MockMSRPChatManager.getInstance().getChatHistory(chatBean);
                // The adapter is reused if one exists, with its rows replaced. Otherwise it is
                // created and attached to the list once.
                if (chatHistoryAdapter != null) {
                    chatHistoryAdapter.replaceStory(chatinfoList,false);
                    chatHistoryAdapter.setChatBean(currentChatBean);
                    chatHistoryAdapter.notifyDataSetChanged();
                    handler.sendEmptyMessage(0);
                } else {                                                   
                    chatHistoryAdapter = new XMPPChatHistoryAdapter(SingleChatActivity.this, chatinfoList, false);
                    chatHistoryAdapter.setChatBean(currentChatBean);
                    chatlistView.setAdapter(chatHistoryAdapter);
                }
                // Selecting position getCount() scrolls the list to its newest message.
                chatlistView.setSelection(chatHistoryAdapter.getCount());

                setContactPresenceStatus();
                // Opening a chat resets its unread count. The manager is then told which chat is
                // current and that chats changed, with a null argument.
                chatBean.clearNewMessageCount();
                MockMSRPChatManager.getInstance().setCurrentChat(currentChatBean);
                MockMSRPChatManager.getInstance().notifyChatChanged(null);
            } else {
                if (chatHistoryAdapter != null) {
                    chatHistoryAdapter.notifyDataSetChanged();
                }
            }
            Log.finished(TAG, "setChatBean()#finished");
        }
	}

	/**
	 * Requires currentChatBean to be a SingleChatBean, because of the cast. It sets the name
	 * label, then picks the presence icon.
	 */
	private void setContactPresenceStatus() {
		Log.started(TAG, "setContactPresenceStatus()#started");
		if (null != currentChatBean) {
			SingleChatBean chatBean = (SingleChatBean) currentChatBean;
			tvdisplayname.setText(chatBean.getContact().getDisplayName());

			if (chatBean.getContact() instanceof XMPPContact) {
				XMPPContact contact = (XMPPContact) chatBean.getContact();
				int statusResId = ResUtils.getXMPPStatusResId(contact, contact.getXmppPresenceState());
				// A status id of zero or less means ResUtils found no icon. The offline icon is
				// used then, and also for contacts that are not XMPPContact.
				if (statusResId > 0){
					presenceImageView.setImageResource(statusResId);
				} else {
					presenceImageView.setImageResource(R.drawable.status_offline);
				}
            } else {
                presenceImageView.setImageResource(R.drawable.status_offline);
            }
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.chat_tab;
	}

    @Override
    public List<DBMessage> getChatBeanMessages() {
        return MockMSRPChatManager.getInstance().getChatHistory(
                currentChatBean);
    }

	@Override
	public void initView() {
		super.initView();
		// The header view opens the contact context menu built in onCreateContextMenu.
		chat_top_view.setOnClickListener(this);
		chat_top_view.setOnCreateContextMenuListener(this);
		
		presenceImageView = (ImageView) findViewById(R.id.presenceicon);
		// Runs after super.initView(), so the name label set here is already in place.
		setContactPresenceStatus();
	}

    @Override
    public void onContactChanged(Contact contact) {
        Log.started(TAG, "onContactChanged()#started   contact=" + contact);
        if (null != currentChatBean) {
            SingleChatBean chatBean = (SingleChatBean) currentChatBean;
            // Only an update whose URI matches the open chat's contact is applied. Message 1 is
            // then posted to the handler.
            if (contact.getUri().equals(chatBean.getContact().getUri())) {
                chatBean.setContact(contact);
                handler.sendEmptyMessage(1);
            }
        }
        Log.finished(TAG, "onContactChanged()#finished");
    }

	@Override
	public void onInitData() {
		super.onInitData();
		xmppChatManager = xmppManager.getChatManager();
	}

    @Override
    public void onClear() {
        // Leaving while a composing notification is active sends the matching cancel first, so the
        // peer is not left seeing "typing".
        if (sentTyping) {
	        sendCanceledNotification();
        }

        super.onClear();
    }

    /**
     * Clears sentTyping before sending. A running TypingTimoutThread sees the false flag on its
     * next wake and exits.
     */
    private void sendCanceledNotification() {
        if (currentChatBean == null) {
            return;
        }

        Log.d(TAG, "sentTypingNotification");
        sentTyping = false;

        try {
            // Local and remote notifications are tried independently, so a failure in the first
            // does not stop the second.
            xmppManager.sendCanceledNotification(currentChatBean.getSessionId());
        } catch (Exception e) {
            Log.e(Log.getTagClient(getClass()), "", e);
        }

        // The remote active-state message needs an existing Smack Chat. Before the first send
        // there is none, so only the local notification goes out.
        if (currentChatBean.getChat() != null) {
            // also send remote notification
            Message m = new Message();
            m.setTo(currentChatBean.getSessionId());
            m.setType(Message.Type.chat);
            m.addExtension(new ActivePacketExtension());

            try {
                currentChatBean.getChat().sendMessage(m);
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * Reached only from emptyNotification, and only while sentTyping is false, so each typing
     * period sends one composing notification.
     */
    private void sentTypingNotification() {
        if (currentChatBean == null) {
            return;
        }

        Log.d(TAG, "sentTypingNotification");
        sentTyping = true;

        try {
            xmppManager.sendComposingNotification(currentChatBean.getSessionId());
        } catch (Exception e) {
            Log.e(Log.getTagClient(getClass()), "", e);
        }

        // Setting canceled makes the old thread return on its next wake, so only one timer acts on
        // the flag.
        if (typingTimoutThread != null) {
            typingTimoutThread.canceled = true;
        }

        if (currentChatBean.getChat() != null) {
            // also send remote notification
            Message m = new Message();
            m.setTo(currentChatBean.getSessionId());
            m.setType(Message.Type.chat);
            m.addExtension(new ComposingPacketExtension());

            try {
                currentChatBean.getChat().sendMessage(m);
            } catch (Exception ignored) {
            }
        }

        // The timer counts from now. lastTypedTime is set only here, so a cancel follows about ten
        // seconds after this notification unless the text is emptied first.
        typingTimoutThread = new TypingTimoutThread(System.currentTimeMillis());
        typingTimoutThread.start();
    }

    @Override
    public void emptyNotification(boolean empty) {
        super.emptyNotification(empty);

        if (empty && sentTyping) {
            sendCanceledNotification();
        } else if (!sentTyping && !empty) {
            sentTypingNotification();
        }

    }

    @Override
    public void onBackPressed() {
        if (sentTyping) {
            sendCanceledNotification();
        }

        super.onBackPressed();
    }

    @Override
    public void onDataChangedInUi(DBMessage chatHistory) {
        // Refreshes the presence icon before the base class updates the message list.
        setContactPresenceStatus();
        super.onDataChangedInUi(chatHistory);
    }

    @Override
	public void onClick(View view) {
		// Only the send button is handled here. Every other click goes to ChatActivity.
		if (view == btnSend) {
			removeSmileysLayout();
			
			if (!ClientCommonApplication.getInstance().isXmppConnected()) {
                Toast.makeText(SingleChatActivity.this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
			} else {
				// The text is checked here as a String, but the task is given the Editable itself
				// so that its styling can be turned into HTML.
				String msg = this.editMessage.getText().toString();
				if (TextUtils.isEmpty(msg)) {
                    Toast.makeText(SingleChatActivity.this, getString(R.string.chat_send_message_null), Toast.LENGTH_SHORT).show();
				} else if (currentChatBean != null) {
					new XMPPSendMessageTask().execute(editMessage.getText());
				}
			}

		} else {
			super.onClick(view);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);

		// Leave chat is always removed from this screen's menu.
		MenuItem leaveChatItem = menu.findItem(R.id.leave_chat);
		if (leaveChatItem != null) {
			menu.removeItem(R.id.leave_chat);
		}

		// Group chat stays only when the configuration enables it and the current bean is a
		// SingleChatBean. Otherwise it is removed.
		boolean groupChatDisabled = true;
		if (ClientCommonApplication.getInstance().getUCConfiguration().isGroupChatEnabled()) {
			if (currentChatBean instanceof SingleChatBean) {
				groupChatDisabled = false;
			}
		}

		if (groupChatDisabled && menu.findItem(R.id.group_chat) != null) {
			menu.removeItem(R.id.group_chat);
		}
		return result;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.group_chat) {
            // Starts a group chat seeded with this chat's session id, with "" as the first
            // argument. The keyboard is then hidden and a progress dialog activity is shown.
            ClientCommonApplication.getInstance().getXmppManager()
                    .createGroupChat("", currentChatBean.getSessionId());

            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editMessage.getWindowToken(), 0);

            Intent intent = new Intent(this, DialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_PROGRESS_DIALOG");

            startActivity(intent);

            // onClear runs before finish so any active typing notification is cancelled while
            // currentChatBean is still set.
            onClear();
            finish();

            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

	@Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is built only for the header view of a single chat. Other views get no items
        // here.
        if (view == chat_top_view && currentChatBean != null && currentChatBean instanceof SingleChatBean) {
            SingleChatBean chatbean = (SingleChatBean) currentChatBean;
            menu.setHeaderTitle(R.string.contextmenu);

            // Item ids must match the cases in onContextItemSelected. Calls
            // are enabled only for a non-empty SIP URI.
            menu.add(0, ContactTabBase.CONTACT_COMMAND_CALL, 0, R.string.contextmenu_voicecall)
                    .setEnabled(chatbean.getContact().getSipUri() != null
                            && chatbean.getContact().getSipUri().length() > 0);
            if (UCSharedPreference.isVideocallEnabled()) {
                menu.add(0, ContactTabBase.CONTACT_COMMAND_VIDEO_CALL, 0, R.string.contextmenu_videocall)
                        .setEnabled(chatbean.getContact().getSipUri() != null
                                && chatbean.getContact().getSipUri().length() > 0);
            }
            menu.add(0, ContactTabBase.CONTACT_COMMAND_CONTACT_CARD, 0, R.string.contextmenu_contactcard);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // Any item counts as handled whenever a single chat is open, including ids that match no
        // case.
        if (currentChatBean != null && currentChatBean instanceof SingleChatBean) {
            SingleChatBean chatbean = (SingleChatBean) currentChatBean;
            CallHelper callHelper = new CallHelper(this);
            XMPPContactManager contactManager = ClientCommonApplication.getInstance().getXmppContactManager();

            switch (item.getItemId()) {
            // Uses the outgoing call option from CallSettings. This null check does not exclude an
            // empty SIP URI; the menu disables the item for that case.
            case ContactTabBase.CONTACT_COMMAND_CALL:
                if (chatbean.getContact() != null && chatbean.getContact().getSipUri() != null) {
                    int outgoingCallOption = CallSettings.getInstance(this).getOutgoingCallOption();
                    callHelper.makeVoiceCall(chatbean.getContact().getSipUri(), outgoingCallOption);
                }
                break;                
			case ContactTabBase.CONTACT_COMMAND_VIDEO_CALL:
			    if (chatbean.getContact() != null && chatbean.getContact().getSipUri() != null) {
			    	callHelper.makeVideoCall(chatbean.getContact().getSipUri());
			    }
				break;
            case ContactTabBase.CONTACT_COMMAND_CONTACT_CARD:
                Log.d(TAG, "CONTACT_COMMAND_CONTACT_CARD");
                Contact contact = null;
                // First looks the contact up in the address book by the session JID. The first
                // match's id is passed as the extra, and the break leaves the switch.
                if (!contactManager.getAddressbook().getContactList().isEmpty()) {
                    ArrayList<ExtendedContact> contacts = contactManager.getAddressbook().getContactsByJid(currentChatBean.getSessionId());
                    if (contacts != null && ! contacts.isEmpty()) {
                        contact = contacts.get(0);
                        if (contact != null) {
                            Intent chatIntent = new Intent(SingleChatActivity.this, ViewContactActivity.class);
                            chatIntent.putExtra("com.belrito.android.common.activity.EXTRA_FROM", "" + contact.getId());
                            chatIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(chatIntent);
                            break;
                        }
                    }
                }

                // Fallback when the address book is empty or has no match: it searches by XMPP URI
                // and passes the session id itself as the extra, not a contact id.
                if (contact == null) {
                    contact = contactManager.findContactByXmppUri(currentChatBean.getSessionId());

                }
                if (contact != null) {
                    Intent chatIntent = new Intent(SingleChatActivity.this, ViewContactActivity.class);
                    chatIntent.putExtra("com.belrito.android.common.activity.EXTRA_FROM", currentChatBean.getSessionId());
                    chatIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(chatIntent);
                }

                break;
            default:
                break;
            }
            handled = true;
        }

        return handled;
    }

    /**
     * Sends one message off the main thread. The send button is disabled before the work starts
     * and re-enabled here only if the send fails.
     */
    private class XMPPSendMessageTask extends AsyncTask<Editable, Void, DBMessage> {

		@Override
		protected void onPreExecute() {
			btnSend.setEnabled(false);
		}

		@Override
		protected DBMessage doInBackground(Editable... params) {
			Log.started(TAG, "XMPPSendMessageTask.doInBackground()#started");

            Chat chat;
            // The first send to a contact creates the Chat with xmppMessageListener and stores it
            // on the bean. Later sends and the remote typing notifications then reuse it.
            if (currentChatBean.getChat() == null) {
                SingleChatBean singleChatBean = (SingleChatBean) currentChatBean;

                chat = xmppManager.createChat(singleChatBean.getContact().getUri(), xmppMessageListener);
                if (chat == null) {
                    Log.e(TAG, "Cannot create chat");
                    // Returning null makes onPostExecute keep the input and re-enable the send
                    // button.
                    return null;
                }

                Log.d(TAG, "XMPPSendMessageTask.doInBackground created chat = " + chat + "\n" +
                        "chat.getListener = " + chat.getListeners());

                singleChatBean.setChat(chat);
            } else {
                chat = currentChatBean.getChat();
            }
			
			Editable msgedit = params[0];
            String msg = msgedit.toString();
			Log.i(TAG, "msg=" + msg);

			try {
				// Styled text is turned into HTML, then SmileyHelper and HtmlUtils filter it and
				// it is trimmed. If any step throws, the plain text from toString is sent instead.
				String htmlMessage = Html.toHtml(msgedit);
				htmlMessage = SmileyHelper.filterHtml(htmlMessage);
				htmlMessage = HtmlUtils.filterFont(htmlMessage).trim();
				msg = htmlMessage;
			} catch (Exception ignore) {
			}

            // A failed send is logged and null is returned, so the text is not stored as the last
            // message or in the history below.
            try {
                chat.sendMessage(msg);
            } catch (Exception e) {
                Log.e(Log.getTagClient(getClass()), "", e);
                return null;
            }


			// The last message and its time are set on the bean only after sendMessage returns
			// without an exception.
			currentChatBean.setLastMessage(msg);
			currentChatBean.setLastMessageTime(new Date());

			DBMessage chatHistory = addChatRecordNoNotify(currentChatBean.getSessionId(), false, msg);
			Log.finished(TAG, "XMPPSendMessageTask.doInBackground()#finished   chatHistory=" + chatHistory);
            return chatHistory;
		}

		@Override
		protected void onPostExecute(DBMessage result) {
			Log.started(TAG, "XMPPSendMessageTask.onPostExecute()#started   result=" + result);
			// The input is cleared only when the message was sent, so unsent text is kept.
			if (result != null) {
				editMessage.setText("");
			} else {
				btnSend.setEnabled(true);
			}
			// Called with null on failure as well as with the new record on success.
			onDataChangedInUi(result);        
			Log.finished(TAG, "XMPPSendMessageTask.onPostExecute()#finished");
		}

        /**
         * Stores the record through MockMSRPChatManager using the NoNotify variant. received=false
         * marks the message as outgoing.
         */
        private DBMessage addChatRecordNoNotify(String toUserUri, boolean received, String message) {
            Log.started(TAG, "addChatRecordNoNotify()#started   message=" + message + "   toUserUri=" + toUserUri + "   isReceived=" + received);
            return MockMSRPChatManager.getInstance().addChatRecordNoNotify(toUserUri, received, message);
        }

	}

    /**
     * Polls once a second after a composing notification. It sends the cancel once TYPING_TIMEOUT
     * (10 * 1000 = 10000 ms) has passed since lastTypedTime.
     */
    class TypingTimoutThread extends Thread {
        private static final long TYPING_TIMEOUT = 10 * 1000;
        long lastTypedTime;
        /**
         * Set from the UI thread by sentTypingNotification when a newer timer replaces this one.
         */
        boolean canceled = false;

        TypingTimoutThread(long lastTypedTime) {
            this.lastTypedTime = lastTypedTime;
        }

        public void run() {
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                // Canceled is checked before sentTyping, so a replaced timer exits without
                // touching the shared flag.
                if (canceled) {
                    return;
                }

                if (!sentTyping) {
                    break;
                }

                // Example: started at 0 ms, it finds the limit reached on the wake near 10000 ms.
                // If the text was emptied at 4000 ms, sentTyping is false and it stops on the wake
                // near 5000 ms instead.
                if (System.currentTimeMillis() >= lastTypedTime + TYPING_TIMEOUT) {
                    // The cancel is sent from this background thread.
                    sendCanceledNotification();
                    return;
                }

            }
        }

    }
}
