/*
 * Shows one row per chat from a list of chat beans, where the chat type picks both the row layout
 * and how the row is filled. getView inflates a row only when no recycled view is given, caches
 * its child views in a Holder stored as the view's tag, and then has initViewData fill that holder
 * for the current chat. Single chats take their name from the XMPP address book when it knows the
 * contact. Group chats show a fixed image and a presence based on room and connection state. SIP
 * SIMPLE chats use their own contact's presence and avatar.
 */
package com.welmelin.android.common.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.android.sipsimple.SipSimpleChatBean;
import com.belrito.android.sipsimple.SipSimpleContact;
import com.belrito.android.sipsimple.SipSimplePresence;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.bo.ChatBean;
import com.welmelin.android.common.bo.GroupChatBean;
import com.welmelin.android.common.bo.SingleChatBean;
import com.welmelin.android.common.bo.XMPPContact;
import com.welmelin.android.common.chat.MockMSRPChatManager;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.SmileyHelper;
import com.welmelin.android.common.window.SmileyImageGetter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatListAdapter extends BaseAdapter {

	private static final String TAG =  Log.getTagClient(ChatListAdapter.class);

	private Context context = null;
	/**
	 * Held by reference, not copied, so changes the caller makes to this list show up on the next
	 * refresh.
	 */
	private List<ChatBean> list = null;
	private final SmileyImageGetter smileyImageGetter;
	private XmppAvatarManager xmppAvatarManager;
	/**
	 * Loaded on first use by getDefaultGroupChatImage and then reused for every group row.
	 */
	private Drawable defaultGroupChatImage;

	public ChatListAdapter(Context context, List<ChatBean> list) {
		this.context = context;
		this.list = list;
		this.smileyImageGetter = new SmileyImageGetter(context);
		xmppAvatarManager = ClientCommonApplication.getInstance().getXmppAvatarManager();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the row slot rather than the chat when
		// chats are re-sorted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.started(TAG, "getView()#started   convertView=" + convertView + "   position=" + position);
		
		ChatBean chat = list.get(position);
		// The list hands back recycled views only for the same item view type, so a non-null
		// convertView already has the right layout and Holder for this chat type.
		if (convertView == null) {
			convertView = initView(chat, convertView);
		}

		Holder holder = (Holder) convertView.getTag();
		
		initViewData(holder, chat);
		
		Log.finished(TAG, "getView()#finished");
		
		return convertView;
	}

	private View initView(ChatBean chat, View convertView) {
		// chat types: 1 = single chat, 2 = group chat, 3 = SIP SIMPLE chat
		if(chat != null && chat.getChatType() == 1){
            convertView = View.inflate(context, R.layout.chatlist_item_single, null);
		}
		else if (chat != null && chat.getChatType() == 2) {
			convertView = View.inflate(context, R.layout.chatlist_item_group, null);
		} else if (chat != null && chat.getChatType() == 3) {
            convertView = View.inflate(context, R.layout.chatlist_item_single, null);
        }
		
		// Type 3 reuses the single-chat layout, and all layouts are read through the same view
		// ids, so every row layout must define each of these ids.
		Holder holder = new Holder();
		
		holder.avatar = (ImageView) convertView.findViewById(R.id.iv_other_chat_avatar);
		holder.presenceIcon = (ImageView) convertView.findViewById(R.id.iv_other_chat_presence_icon);
		holder.displayName = (TextView) convertView.findViewById(R.id.tv_other_chat_displayname);
		holder.lastMessage = (TextView) convertView.findViewById(R.id.iv_other_chat_presence_msg);
		holder.lastMessageTime = (TextView) convertView.findViewById(R.id.lastmessage_time);
		holder.badge = (TextView) convertView.findViewById(R.id.msg_badge);
		
		convertView.setTag(holder);
		
		return convertView;
	}

	/**
	 * Maps chat types 1, 2 and 3 to view types 0, 1 and 2 so that recycled rows keep a matching
	 * layout; any other type falls back to 0, as for a single chat.
	 */
	@Override
	public int getItemViewType(int position) {
		ChatBean bean = list.get(position);
        switch(bean.getChatType()){
            case 1:
                return 0;
            case 2:
                return 1;
			case 3:
				return 2;
            default:
                return 0;
        }
	}

	@Override
	public int getViewTypeCount() {
		// Must match the number of distinct values getItemViewType can return.
		return 3;
	}

	@Override
	public void notifyDataSetChanged() {
		if (list != null) {
			// Re-sorting runs before super.notifyDataSetChanged(), so observers redraw after the
			// chat manager has reordered the chats.
			MockMSRPChatManager.getInstance().sortChats();
		}
		super.notifyDataSetChanged();
	}

	private void initViewData(Holder holder, ChatBean chat) {

		Log.d(TAG, "[simple] initViewData");
		
		if(chat != null){
			
			// The unread count drives both a shadow on the name and the badge; for example, 3
			// unread gives shadow radius 5 and a visible badge reading 3, while 0 hides the badge
			// with GONE so it takes no space.
			if (chat.getNewMessageCount() > 0) {
				holder.displayName.setShadowLayer(5, 0, 0, 0);
				holder.badge.setVisibility(View.VISIBLE);
				holder.badge.setText("" + chat.getNewMessageCount());
			} else {
				holder.displayName.setShadowLayer(0, 0, 0, 0);
				holder.badge.setVisibility(View.GONE);
				holder.badge.setText("");
			}
			
			if(chat.getChatType() == 1){
				SingleChatBean singleChat = (SingleChatBean)chat;
				
				// With no last message the time is blanked as well, even if a time is set.
				if(TextUtils.isEmpty(singleChat.getLastMessage())){
					holder.lastMessage.setText("");
					holder.lastMessageTime.setText("");
				}
				else{
					String strHtml = SmileyHelper.strToHtml(singleChat.getLastMessage());
					holder.lastMessage.setText(Html.fromHtml(strHtml, smileyImageGetter, null));
					Date date = singleChat.getLastMessageTime();
					if (date != null) {
					    // The SHORT time format of the default locale shows the time of day only,
					    // with no date.
					    holder.lastMessageTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
					} else {
					    holder.lastMessageTime.setText("");
					}
				}
				
				Contact contact = singleChat.getContact();
				// Update display name with the one saved in the contacts manager
				ArrayList<ExtendedContact> xContacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getContactsByJid(contact.getUri());
				// Only the first address-book entry for this URI is used; when none is found, the
				// name stored on the chat's contact is shown.
				if (xContacts == null || xContacts.isEmpty()) {
				    holder.displayName.setText(contact.getDisplayName());
				} else {
				    holder.displayName.setText(xContacts.get(0).getDisplayName());
				}
				
				int presenceResId;
				// XMPP contacts map their XMPP presence state to an icon, and other contacts use
				// their generic status value.
				if(contact instanceof XMPPContact){
				    XMPPContact xMPPContact = (XMPPContact)contact;
				    presenceResId = ResUtils.getXMPPStatusResId(xMPPContact, xMPPContact.getXmppPresenceState());
				}
				else{
				    presenceResId = ResUtils.getStatusResId(contact.getStatus());
				}
				holder.presenceIcon.setImageResource(presenceResId);
				
				//the avatar should only be setup for XMPPContact
				if(contact instanceof XMPPContact){
					String uri = contact.getUri();
					// The tag records which contact URI this recycled image view now shows; the
					// other branches set it to null.
					holder.avatar.setTag(uri);
				    this.xmppAvatarManager.displayImage(uri, holder.avatar);
				}
				else{
				    holder.avatar.setTag(null);
					holder.avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
				}
			}
			else if (chat.getChatType() == 2) {
				GroupChatBean groupChat = (GroupChatBean) chat;
				
				if(TextUtils.isEmpty(groupChat.getLastMessage())){
					holder.lastMessage.setText("");
					holder.lastMessageTime.setText("");
				}
				else{
					String strHtml = SmileyHelper.strToHtml(groupChat.getLastMessage());
					holder.lastMessage.setText(Html.fromHtml(strHtml, smileyImageGetter, null));
					Date date = groupChat.getLastMessageTime();
					if (date != null) {
					    holder.lastMessageTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
					} else {
					    holder.lastMessageTime.setText("");
					}
				}
				
				holder.displayName.setText(groupChat.getRoomName(context));
				
				holder.avatar.setTag(null);
				holder.avatar.setImageDrawable(getDefaultGroupChatImage());
				

				// 100 = available, 0 = unavailable
				int presenceResId;
				// All three conditions must hold, so a joined room while XMPP is disconnected
				// still shows as unavailable.
				if(groupChat.getRoom() != null && groupChat.getRoom().isJoined()
						&& ClientCommonApplication.getInstance().isXmppConnected()){
					presenceResId = ResUtils.getStatusResId(100);
				}
				else{
					presenceResId = ResUtils.getStatusResId(0);
				}
				
				holder.presenceIcon.setImageResource(presenceResId);
			}
			else if (chat.getChatType() == 3) {
                SipSimpleChatBean sipSimpleChat = (SipSimpleChatBean) chat;
                
                if(TextUtils.isEmpty(sipSimpleChat.getLastMessage())){
                    holder.lastMessage.setText("");
                    holder.lastMessageTime.setText("");
                }
                else{
                    String strHtml = SmileyHelper.strToHtml(sipSimpleChat.getLastMessage());
                    holder.lastMessage.setText(Html.fromHtml(strHtml, smileyImageGetter, null));
                    Date date = sipSimpleChat.getLastMessageTime();
                    if (date != null) {
                        holder.lastMessageTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
                    } else {
                        holder.lastMessageTime.setText("");
                    }
                }
                
                SipSimpleContact contact = sipSimpleChat.getContact();
                holder.displayName.setText(contact.getDisplayName());
                SipSimplePresence presence = contact.getPresence();
                // Without a presence the empty mode is passed on, and ResUtils chooses the icon
                // for it.
                String mode = "";
                if (presence != null) {
                	mode = presence.getPresenceMode();
                }
                
                int presenceResId = ResUtils.getSipSimpleStatusResId(mode);
                holder.presenceIcon.setImageResource(presenceResId);
                
                // The contact's own avatar is used when it has one, otherwise the default avatar.
                Drawable d = sipSimpleChat.getContact().getAvatarDrawable();
                if (d != null) {
                    holder.avatar.setImageDrawable(d);
                } else {
                    holder.avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
                }
            }
		}
	}

	/**
	 * Holds the child views of one row and is stored as the row view's tag, so findViewById runs
	 * only when a row is first inflated.
	 */
	class Holder {
		ImageView avatar;
		ImageView presenceIcon;
		TextView displayName;
		TextView lastMessage;
		TextView lastMessageTime;
		TextView badge;

	}
	
	private Drawable getDefaultGroupChatImage(){
		if(defaultGroupChatImage == null){
			defaultGroupChatImage = context.getResources().getDrawable(R.drawable.group_chat_default_image);
		}
		
		return defaultGroupChatImage;
	}
	
}
