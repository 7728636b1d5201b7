/*
 * Shows the list of chats as a tab view with a presence bar and new-chat buttons, and starts
 * single or group chats from it. The constructors inflate the layout and register with the chat,
 * own-presence and own-avatar managers. onInitData adds the contact listener and stores the
 * feedback callback that the new-chat dialog needs, and onClear removes all four listeners. Change
 * callbacks post messages to a Handler, so adapter and presence-bar updates run on the thread that
 * built the view. Subclasses decide how a chat is opened and how the progress dialog is shown.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.activity.PresenceEditActivity;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.sipsimple.SipSimpleContact;
import com.belrito.android.sipsimple.SipSimplePresence;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.OwnAvatarChangedListener;
import com.belrito.android.xmpp.OwnPresenceChangedListener;
import com.belrito.android.xmpp.ParticipantAdapter;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.adapter.ChatListAdapter;
import com.welmelin.android.common.bo.ChatBean;
import com.welmelin.android.common.bo.GroupChatBean;
import com.welmelin.android.common.bo.XMPPContact;
import com.welmelin.android.common.chat.MockMSRPChatManager;
import com.welmelin.android.common.chat.OnChatBeanDataChangedEventListener;
import com.welmelin.android.common.module.LicenseManager;
import com.welmelin.android.common.module.OnContactDataChangedEventListener;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.widget.PresenceBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smackx.muc.MultiUserChat;

public abstract class ChatListTab extends RelativeLayout implements TabAdapter, View.OnCreateContextMenuListener, OnChatBeanDataChangedEventListener,
		OptionMenuAdapter, OnContactDataChangedEventListener, TabLanguageSwitchable, OwnPresenceChangedListener, OwnAvatarChangedListener {

	private static final String TAG = "ChatListTab";

	/**
	 * Context menu action ID.
	 */
	protected static final int CONTEXTMENU_ITEM_OPENCHAT = 2000;

	/**
	 * Context menu action ID.
	 */
	protected static final int CONTEXTMENU_ITEM_REMOVECHAT = 2001;

	/**
	 * Message codes for the handler; each one maps to exactly one UI update in handleMessage.
	 */
	private static final int ACTION_CHAT_BEAN_CHANGED = 0;

	private static final int ACTION_AVATAR_CHANGED = 1;

	private static final int ACTION_PRESENCE_CHANGED = 2;

	/**
	 * Chat tab context.
	 */
	private Context context;

	/**
	 * Callback for notifications.
	 */
	private OnTabFeedBackEventListener feedBacklistener;
	
	protected ListView listView;

	protected ChatListAdapter chatListAdapter;

	/**
	 * Buttons and their layout.
	 */
	private LinearLayout btn_single_chat;

	private LinearLayout btn_group_chat;

	private TextView btn_single_chat_text;

	private TextView btn_group_chat_text;

	private TextView txt_chat_null;

	private PresenceBar presenceBar;

	LinearLayout new_chat_buttons;

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the tab; listener callbacks post here instead of touching views directly.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ACTION_CHAT_BEAN_CHANGED: {
					// onClear sets the adapter to null, so a message still queued after clearing
					// must not dereference it.
					if (chatListAdapter != null) {
						chatListAdapter.notifyDataSetChanged();
					}
					break;
				}
				case ACTION_AVATAR_CHANGED: {
					presenceBar.onAvatarChanged();
					break;
				}
				case ACTION_PRESENCE_CHANGED: {
					presenceBar.onPresenceChanged();
					break;
				}
				default:
					break;
			}
		}

	};

	/**
	 * Listener for buttons.
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.btn_single_chat) {
				onAddNewChat();
			} else if (v.getId() == R.id.btn_group_chat) {
				onAddGroupChat();
			} else if (v.getId() == R.id.presenceBar) {
				// FLAG_ACTIVITY_NEW_TASK lets the start succeed even when the stored context is
				// not an Activity.
				final Intent presenceEditIntent = new Intent(context, PresenceEditActivity.class);
				presenceEditIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(presenceEditIntent);
			}
		}
	};

	/**
	 * Every constructor stores the context before initView, because initView builds the adapter
	 * from it; since initView runs inside the constructor, subclass fields are not yet assigned
	 * when it executes.
	 */
	public ChatListTab(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}

	public ChatListTab(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public ChatListTab(final Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public View getMainView() {
		return this;
	}

	@Override
	public void onChangeViewOrientation(final int orientation) {

	}

	/**
	 * Undoes every registration made in initView and onInitData and drops the adapter; after this,
	 * handler messages and onRefresh skip the refresh because the adapter is null.
	 */
	@Override
	public void onClear() {
		MockMSRPChatManager.getInstance().removeChatModificationListener(this);
		ClientCommonApplication.getInstance().getXmppContactManager().removeContactModificationListener(this);
		ClientCommonApplication.getInstance().getOwnPresenceManager().removeOwnPresenceChangedListener(this);
		ClientCommonApplication.getInstance().getOwnAvatarManager().removeOwnAvatarChangedListener(this);
		chatListAdapter = null;
		listView.setAdapter(null);
	}

	@Override
	public void onInitData(final OnTabFeedBackEventListener listener) {
		this.feedBacklistener = listener;
		ClientCommonApplication.getInstance().getXmppContactManager().addContactModificationListener(this);
	}

	@Override
	public boolean onKeyback() {
		return false;
	}

	@Override
	public void onTabSelected() {
		onRefresh();
	}

	@Override
	public void onTabBeforeSwitched(final String newName) {

	}

	@Override
	public void onRefresh() {
		if (chatListAdapter != null) {
			chatListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfoIn) {
		// A menu is built only for long-presses on the chat list that carry adapter position info;
		// subclasses override this to add item-specific entries.
		if (view == listView && menuInfoIn instanceof AdapterView.AdapterContextMenuInfo) {
			menu.setHeaderTitle(R.string.chat);
			menu.add(0, CONTEXTMENU_ITEM_OPENCHAT, 0, R.string.open_chat);
			menu.add(0, CONTEXTMENU_ITEM_REMOVECHAT, 0, R.string.remove_chat);
		}
	}

	@Override
	public void onChatBeanDataChanged(final ChatBean newChatbean) {
		Log.d(TAG, "onChatBeanDataChanged#started");
		if (null != newChatbean) {
			Log.d(TAG, "onChatBeanDataChanged#started. newChatbean=" + newChatbean.toString());
		}

		// Posted rather than refreshed inline, so notifyDataSetChanged runs on the handler's
		// thread whatever thread reports the change.
		handler.sendEmptyMessage(ACTION_CHAT_BEAN_CHANGED);
		Log.d(TAG, "onChatBeanDataChanged#finished");
	}

	@Override
	public boolean onPrepareOptionsMenu(Activity activity, Menu menu) {
		activity.getMenuInflater().inflate(R.menu.chat_manager, menu);
		// Without a group chat license the group entry is removed after inflation; the null check
		// guards a menu that lacks that id.
		if (!LicenseManager.getInstance().isGroupChatLicensed()) {
			MenuItem menuItem = menu.findItem(R.id.new_chat_group);
			if (menuItem != null) {
				menu.removeItem(R.id.new_chat_group);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(Activity activity, MenuItem item) {
		// Returns true only for the two new-chat items; mark-all-read and every other id return
		// false after any handling, leaving the event to other handlers.
		boolean result = true;
		final int id = item.getItemId();
		if (id == R.id.new_chat_single) {
			onAddNewChat();
		} else if (id == R.id.new_chat_group) {
			onAddGroupChat();
		} else {
			if (id == R.id.mark_all_read) {
				MockMSRPChatManager.getInstance().markAllChatsAsRead();
				// The read notification and the refresh depend on an existing adapter; after
				// onClear the chats are still marked read but nothing is redrawn.
				if (chatListAdapter != null) {
					ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageRead();
					chatListAdapter.notifyDataSetChanged();
				}
			}
			result = false;
		}

		return result;
	}

	@Override
	public void onContactDataChanged() {
		handler.sendEmptyMessage(ACTION_CHAT_BEAN_CHANGED);
	}

	/**
	 * Start a new chat.
	 */
	protected void onAddNewChat() {

		final boolean xmppConnected = ClientCommonApplication.getInstance().isXmppConnected();
		final boolean sipSimpleConnected = ClientCommonApplication.getInstance().isSipSimpleConnected();

		// With neither transport connected, a toast is shown and no dialog opens.
		if (!xmppConnected && !sipSimpleConnected) {
			Toast.makeText(getContext(), R.string.connectionlost, Toast.LENGTH_SHORT).show();
		} else {
			final List<Contact> onlineContacts = new ArrayList<Contact>();

			// XMPP takes precedence: SIP SIMPLE contacts are offered only when XMPP is down, so
			// both kinds never appear in the same dialog.
			if (xmppConnected) {

				final List<Contact> contacts = Collections.unmodifiableList(ClientCommonApplication.getInstance().getXmppContactManager()
						.getContacts());
				for (final Contact contact : contacts) {
					// An extended contact contributes at most one entry: for jids [a, b] where
					// only b resolves, the contact found for b is added and the loop stops; an
					// empty jid list adds nothing.
					if (contact instanceof ExtendedContact) {
						final ArrayList<String> jids = ((ExtendedContact) contact).getJidList();
						// use the first jid that resolves to a known contact
						if (!jids.isEmpty()) {
							for (final String jid : jids) {
								final Contact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jid);
								if (xmppContact != null) {
									onlineContacts.add(xmppContact);
									break;
								}
							}
						}
					} else {
						onlineContacts.add(contact);
					}
				}

			} else if (sipSimpleConnected) {
				onlineContacts.addAll(ClientCommonApplication.getInstance().getSipSimpleManager().getSipSimpleContacts());
			}

			// An empty list after filtering leaves nothing to offer, so a toast replaces the
			// dialog.
			if (onlineContacts.size() == 0) {
				Toast.makeText(getContext(), R.string.contactallareoffline, Toast.LENGTH_SHORT).show();
			} else {
				final List<ParticipantData> buddies = new ArrayList<ParticipantData>();

				// buddies is built in the same order as onlineContacts, so the dialog position
				// which indexes both lists alike.
				for (final Contact contact : onlineContacts) {
					final ParticipantData buddy;
					int presenceState;
					// Any contact that is not a SipSimpleContact is cast to XMPPContact, so every
					// non-SIP entry must be of that type.
					if (contact instanceof SipSimpleContact) {
						final SipSimpleContact sipSimpleContact = (SipSimpleContact) contact;
						final SipSimplePresence presence = sipSimpleContact.getPresence();
						// A contact without presence falls back to the status resource returned
						// for an empty mode.
						if (presence != null) {
							presenceState = ResUtils.getSipSimpleStatusResId(presence.getPresenceMode());
						} else {
							presenceState = ResUtils.getSipSimpleStatusResId("");
						}
						if (sipSimpleContact.getAvatarDrawable() == null) {
							AvatarUtils.getDefaultAvatarImage();
						} else {
							sipSimpleContact.getAvatarDrawable();
						}
					} else {
						final XMPPContact xmppContact = (XMPPContact) contact;
						presenceState = ResUtils.getXMPPStatusResId(xmppContact, xmppContact.getXmppPresenceState());
					}
					buddy = new ParticipantData(contact.getUri(), presenceState, contact.getDisplayName());

					buddies.add(buddy);
				}
				final ArrayAdapter<ParticipantData> adapter = new ParticipantAdapter(context, buddies);

				new AlertDialog.Builder(getContext()).setTitle(R.string.start_new_chat).setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						final int chooseItem = which;
						dialog.dismiss();
						Contact contact = onlineContacts.get(chooseItem);
						// Each transport has its own creation callback; a contact of neither type
						// is ignored.
						if (contact instanceof XMPPContact) {
							feedBacklistener.onCreateChat(ChatListTab.this, contact);
						} else if (contact instanceof SipSimpleContact) {
							feedBacklistener.onCreateSipSimpleChat(ChatListTab.this, contact);
						}
					}
				}).setNegativeButton(R.string.cancel, null).create().show();

			}

		}
	}

	/**
	 * Either connected transport lets this pass, but the room is always requested from the XMPP
	 * manager while the progress dialog is shown.
	 */
	protected void onAddGroupChat() {
		if (!ClientCommonApplication.getInstance().isXmppConnected() && !ClientCommonApplication.getInstance().isSipSimpleConnected()) {
			Toast.makeText(getContext(), R.string.connectionlost, Toast.LENGTH_SHORT).show();
		} else {
			showProgressDialog();
			ClientCommonApplication.getInstance().getXmppManager().createGroupChat("", "");
		}
	}

	protected abstract void showProgressDialog();

	protected abstract void hideProgressDialog();

	/**
	 * Opens the given chat.
	 */
	protected abstract void onStartChat(ChatBean chatBean);

	/**
	 * Without a group chat license only the single button stays visible, so it gets the generic
	 * start-new-chat label instead of the single-chat one.
	 */
	public void onLanguageSwitched() {
		if (!LicenseManager.getInstance().isGroupChatLicensed()) {
			btn_single_chat_text.setText(R.string.start_new_chat);
		} else {
			btn_single_chat_text.setText(R.string.single_chat);
		}
		btn_group_chat_text.setText(R.string.group_chat);
		txt_chat_null.setText(R.string.txt_chat_null);

		if (chatListAdapter != null) {
			chatListAdapter.notifyDataSetChanged();
		}

		presenceBar.onLanguageSwitched();
	}

	public void onAvatarChanged() {
		handler.sendEmptyMessage(ACTION_AVATAR_CHANGED);
	}

	public void onPresenceChanged() {
		handler.sendEmptyMessage(ACTION_PRESENCE_CHANGED);
	}

	/**
	 * Initialization of view.
	 */
	public void initView() {
		// Registered before inflation; onClear removes it along with the presence, avatar and
		// contact listeners.
		MockMSRPChatManager.getInstance().addChatModificationListener(this);
		final LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.chatlist_tab, this, true);

		// listView
		listView = (ListView) findViewById(R.id.chat_tab_listview);

		txt_chat_null = (TextView) findViewById(R.id.txt_chat_null);
		/**
		 * presence status
		 */
		presenceBar = (PresenceBar) findViewById(R.id.presenceBar);
		presenceBar.setOnClickListener(onClickListener);
		/** add new chat */
		new_chat_buttons = (LinearLayout) findViewById(R.id.new_chat_buttons);
		btn_single_chat = (LinearLayout) findViewById(R.id.btn_single_chat);
		btn_single_chat.setOnClickListener(onClickListener);
		btn_single_chat_text = (TextView) findViewById(R.id.single_chat_text);

		btn_group_chat = (LinearLayout) findViewById(R.id.btn_group_chat);
		btn_group_chat.setOnClickListener(onClickListener);
		btn_group_chat_text = (TextView) findViewById(R.id.group_chat_text);

		// Texts are rewritten here only in the unlicensed case; otherwise they keep what the
		// layout sets until a language switch.
		if (!LicenseManager.getInstance().isGroupChatLicensed()) {
			btn_group_chat.setVisibility(View.GONE);
			onLanguageSwitched();
		}

		ClientCommonApplication.getInstance().getOwnPresenceManager().addOwnPresenceChangedListener(this);
		ClientCommonApplication.getInstance().getOwnAvatarManager().addOwnAvatarChangedListener(this);

		// setup empty view
		final View emptyView = findViewById(R.id.empty);
		// The empty view takes the list's place while the adapter has no entries.
		listView.setEmptyView(emptyView);

		// The adapter is fed the manager's chat list once; later updates only call
		// notifyDataSetChanged and never rebuild it.
		final List<ChatBean> list = MockMSRPChatManager.getInstance().getChatList();
		chatListAdapter = new ChatListAdapter(context, list);
		listView.setAdapter(chatListAdapter);
		listView.setOnCreateContextMenuListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ChatBean chatBean = (ChatBean) parent.getItemAtPosition(position);
				if (!ClientCommonApplication.getInstance().isXmppConnected() && !ClientCommonApplication.getInstance().isSipSimpleConnected()) {
					Toast.makeText(getContext(), R.string.connectionlost, Toast.LENGTH_SHORT).show();
				} else {
					// A group chat whose room is missing or not joined is joined by title behind
					// the progress dialog instead of opened; single chats and joined rooms open at
					// once.
					if (chatBean instanceof GroupChatBean) {
						MultiUserChat room = ((GroupChatBean) chatBean).getRoom();
						if (room != null && room.isJoined()) {
							onStartChat(chatBean);
						} else {
							showProgressDialog();
							ClientCommonApplication.getInstance().getXmppManager().joinGroupChat(((GroupChatBean) chatBean).getTitle());
						}
					} else {
						onStartChat(chatBean);
					}
				}
			}

		});
	}

	public void leaveAllGroupChatRooms() {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				if (chatListAdapter != null) {
					chatListAdapter.notifyDataSetChanged();
				}
			}
		});
	}
}
