/*
 * Completes the chat list tab by opening chats through a tab-switch listener and adding per-item
 * context menu actions. Opening a chat clears its notification and unread count before switching
 * tabs. The context menu offers a contact card for single chats and leave for joined group rooms,
 * and each selection opens, closes, removes or leaves the chosen chat. Progress dialog requests
 * are forwarded to the same listener.
 */
package com.welmelin.android.common.tab;

import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.bo.ChatBean;
import com.welmelin.android.common.bo.GroupChatBean;
import com.welmelin.android.common.bo.SingleChatBean;
import com.welmelin.android.common.chat.MockMSRPChatManager;

import org.jivesoftware.smackx.muc.MultiUserChat;

public class ChatListTabEx extends ChatListTab implements IContextMenuItemSelected {

	private static final String TAG = "ChatListTabEx";

	/**
	 * Context menu action ID.
	 */
	private static final int CONTEXTMENU_ITEM_LEAVECHAT = 2002;

	/**
	 * Context menu action ID.
	 */
	private static final int CONTEXTMENU_ITEM_CONTACTCARD = 2003;

	private OnSwitchChatTabEventListener switchListener;

	/**
	 * super runs initView before switchListener is assigned, so nothing reached from initView may
	 * use it.
	 */
	public ChatListTabEx(Context context, OnSwitchChatTabEventListener switchListener) {
		super(context);
		this.switchListener = switchListener;
	}

	@Override
	protected void onStartChat(final ChatBean chatBean) {
		Log.d(TAG, "onStartChat()#started");
		// The session id is the key used to remove the chat's pending notification.
		String uri = chatBean.getSessionId();
		MockMSRPChatManager.getInstance().removeNotificationUri(uri);
		chatBean.clearNewMessageCount();
		ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageRead();
		switchListener.onSwitchChatTab(this, chatBean);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfoIn) {
		// Entries depend on the pressed item: the contact card only for single chats, and leave
		// only for group chats whose room exists and is joined.
		if (view == listView && menuInfoIn instanceof AdapterView.AdapterContextMenuInfo) {
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
			ChatBean chatBean = (ChatBean) listView.getItemAtPosition(info.position);
			menu.setHeaderTitle(R.string.chat);
			menu.add(0, CONTEXTMENU_ITEM_OPENCHAT, 0, R.string.open_chat);
			menu.add(0, CONTEXTMENU_ITEM_REMOVECHAT, 0, R.string.remove_chat);
			if (chatBean instanceof SingleChatBean) {
				menu.add(0, CONTEXTMENU_ITEM_CONTACTCARD, 0, R.string.contextmenu_contactcard);
			}
			if (chatBean instanceof GroupChatBean) {
				if (((GroupChatBean) chatBean).getRoom() != null && ((GroupChatBean) chatBean).getRoom().isJoined()) {
					menu.add(0, CONTEXTMENU_ITEM_LEAVECHAT, 0, R.string.leave_chat);
				}
			}
		}
	}

	@Override
	public boolean onContextMenuItemSelected(final MenuItem item) {
		final ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		boolean result = false;
		// Any adapter-based menu item is reported as handled, even an id not matched by the
		// switch.
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			result = true;
			final AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			ChatBean chatBean = (ChatBean) listView.getItemAtPosition(adapterMenuInfo.position);
			switch (item.getItemId()) {
				case CONTEXTMENU_ITEM_OPENCHAT: {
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
					break;
				}
				case CONTEXTMENU_ITEM_REMOVECHAT: {
					// Single chats are closed and group chats are removed with the application
					// context; other types are left untouched.
					if (chatBean instanceof SingleChatBean) {
						MockMSRPChatManager.getInstance().closeChat(chatBean);
					} else if (chatBean instanceof GroupChatBean) {
						MockMSRPChatManager.getInstance().removeGroupChat(getContext().getApplicationContext(), chatBean);
					}
					break;
				}
				case CONTEXTMENU_ITEM_CONTACTCARD: {
					// The cast holds because this entry is added only for SingleChatBean items.
					SingleChatBean singleChatBean = (SingleChatBean) chatBean;
					switchListener.onSwitchContactCardTab(this, singleChatBean.getContact(), singleChatBean);
					break;
				}
				case CONTEXTMENU_ITEM_LEAVECHAT: {
					// The joined state is checked again at selection time; the list is refreshed
					// either way.
					MultiUserChat room = ((GroupChatBean) chatBean).getRoom();
					if (room != null && room.isJoined()) {
						((GroupChatBean) chatBean).leaveRoom();
					}
					chatListAdapter.notifyDataSetChanged();
					break;
				}
				default:
					break;
			}
		}

		return result;
	}

	@Override
	public void onAddressBookLoaded() {
		onContactDataChanged();
	}

	@Override
	protected void showProgressDialog() {
		switchListener.onShowProgressDialog();
	}

	@Override
	protected void hideProgressDialog() {
		switchListener.onHideProgressDialog();
	}
}
