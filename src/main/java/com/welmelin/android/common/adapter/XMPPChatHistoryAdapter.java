/*
 * Renders a chat history as a list of message bubbles kept sorted by archived time. The
 * constructor, replaceStory and addRecord install or extend the message list and re-sort it in
 * place under a lock on the list object. getView binds each message through initChatView into a
 * recycled row. Sent and received messages get mirrored alignment, padding and backgrounds, group
 * chats prefix the time line with the sender, and a long press copies the raw text stored in the
 * message view's tag.
 */
package com.welmelin.android.common.adapter;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.belrito.xmpp.android.database.DBMessage;
import com.welmelin.android.common.bo.ChatBean;
import com.welmelin.android.common.util.DateUtils;
import com.welmelin.android.common.util.SmileyHelper;
import com.welmelin.android.common.window.SmileyImageGetter;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class XMPPChatHistoryAdapter extends BaseAdapter {
	private final Context context;

	private List<DBMessage> messages;
	private boolean isGroupChat;
	final private SmileyImageGetter smileyImageGetter;

	public XMPPChatHistoryAdapter(final Context context, List<DBMessage> messageArrayList, boolean isGroupChat) {
		this.context = context;
		this.isGroupChat = isGroupChat;
		smileyImageGetter = new SmileyImageGetter(context);

		// The field holds the caller's list object, so sorting in place reorders the caller's list
		// too.
		synchronized (messageArrayList) {
			messages = messageArrayList;
			sort();
		}
	}
	
	public void setChatBean(ChatBean chat) {
	}

	public int getCount() {
		return messages.size();
	}

	public Object getItem(int position) {
		return messages.get(position);
	}

	public long getItemId(int position) {
		// Every item reports the id 0.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		DBMessage message = (DBMessage) getItem(position);
		
		Holder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.chat_message_item, null);
			holder = new Holder();
			holder.timeTextView = (TextView) convertView.findViewById(R.id.chat_messageitem_time);
			holder.layoutOut = (LinearLayout) convertView.findViewById(R.id.chat_messageitem_layout_out);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.chat_messageitem_layout);
			holder.messageTextView = (TextView) convertView.findViewById(R.id.chat_messageitem_content);
			holder.systemMessageView = (TextView) convertView.findViewById(R.id.system_message_view);
			convertView.setTag(holder);
			
			// Long press copies the raw message text to the clipboard
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View convertView) {
					// The holder is read at click time, so a recycled row copies the message it
					// currently shows, not the one it was inflated for.
					Holder holder = (Holder)convertView.getTag();
					ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					// The tag holds the raw message string set in initChatView, not the rendered
					// HTML spans.
					String text = (String) holder.messageTextView.getTag();
					clipboard.setText(text.toString());
					Toast.makeText(context, context.getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
					return true;
				}
			});
			
		} else {
			holder = (Holder) convertView.getTag();
		}
		initChatView(holder, message);
		return convertView;
	}

	private void initChatView(Holder holder, DBMessage message) {
		Log.d("XMPPChatHistory", "[simple] initViewData");
		
		String messageStr = message.getMessage();
		// Smileys are turned into HTML, "&nbsp;" is put back as a plain space, and Html.fromHtml
		// asks smileyImageGetter for the image of each img tag.
		String htmlStr = SmileyHelper.strToHtml(messageStr);
		htmlStr = htmlStr.replace("&nbsp;", " ");
		final Spanned spanned = Html.fromHtml(htmlStr, smileyImageGetter, null);
		holder.messageTextView.setText(spanned);
		holder.messageTextView.setTag(messageStr);
		// Reset on every bind because a recycled row may last have shown a system message.
		holder.layout.setVisibility(View.VISIBLE);
		holder.systemMessageView.setVisibility(View.GONE);

		// Sent messages go on the left with the send background; received ones are mirrored in the
		// else branch.
		if (!message.isReceived()) {
			Date date = new Date(message.getArchivedTime());
			// A difference of 0 days uses the time-only string; any other value also shows the
			// date.
			long days = DateUtils.daysDiffFromCurrentDate(date);
			StringBuilder builder = new StringBuilder();
			if (isGroupChat) {
				holder.layout.setVisibility(View.VISIBLE);
				holder.systemMessageView.setVisibility(View.GONE);
				String messageUserId = message.getUserId();
				Contact lUser = ClientCommonApplication.getInstance().getXmppContactManager()
						.findContactByXmppUri(messageUserId);
				if (lUser != null) {
					// The sender's display name is used, or the raw user id when no known contact
					// matches.
					builder.append(lUser.getDisplayName() + " ");
				} else {
					builder.append(messageUserId + " ");
				}
			}
			if (days == 0) {
				builder.append(context.getString(R.string.chat_title_send_today, DateFormat.getTimeInstance().format(date)));
			} else {
				builder.append(context.getString(R.string.chat_title_send,
						DateFormat.getDateInstance().format(date),
						DateFormat.getTimeInstance().format(date)));
			}

			holder.timeTextView.setText(builder.toString());

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.timeTextView.getLayoutParams();
			params.gravity = Gravity.LEFT;
			holder.timeTextView.setLayoutParams(params);

			// setPadding takes pixels; the received branch uses the same values mirrored.
			holder.layoutOut.setPadding(8, 0, 0, 0);
			holder.layout.setGravity(Gravity.LEFT);
			holder.messageTextView.setPadding(20, 10, 10, 5);
			holder.layout.setBackgroundResource(R.drawable.chat_item_background_send);

		} else {
			Date date = new Date(message.getArchivedTime());
			long days = DateUtils.daysDiffFromCurrentDate(date);
			StringBuilder builder = new StringBuilder();
			if (isGroupChat) {
				String messageUserId = message.getUserId();
				// In a group chat, this user id marks a system message: it is shown in italics in
				// its own view, the bubble is hidden, and the method returns before the time line
				// and alignment are set.
				if (messageUserId.equals("system_messages_user_id")) {
					holder.layout.setVisibility(View.GONE);
					holder.systemMessageView.setVisibility(View.VISIBLE);
					holder.systemMessageView.setText(Html.fromHtml("<i>" + messageStr + "</i>"));
					return;
				} else {
					holder.layout.setVisibility(View.VISIBLE);
					holder.systemMessageView.setVisibility(View.GONE);
					Contact lUser = ClientCommonApplication.getInstance().getXmppContactManager()
							.findContactByXmppUri(messageUserId);
					if (lUser != null) {
						builder.append(lUser.getDisplayName() + " ");
					} else {
						builder.append(messageUserId + " ");
					}
				}
			}
			if (days == 0) {
				builder.append(context.getString(R.string.chat_title_from_today, DateFormat.getTimeInstance().format(date)));
			} else {
				builder.append(context.getString(R.string.chat_title_from,
						DateFormat.getDateInstance().format(date),
						DateFormat.getTimeInstance().format(date)));
			}

			holder.timeTextView.setText(builder.toString());

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.timeTextView.getLayoutParams();
			params.gravity = Gravity.RIGHT;
			holder.timeTextView.setLayoutParams(params);

			holder.layoutOut.setPadding(0, 0, 8, 0);
			holder.layout.setGravity(Gravity.RIGHT);
			holder.messageTextView.setPadding(10, 10, 20, 5);
			holder.layout.setBackgroundResource(R.drawable.chat_item_background_from);
		}
	}

	class Holder {
		TextView messageTextView;
		TextView systemMessageView;
		TextView timeTextView;
		LinearLayout layout;
		LinearLayout layoutOut;
	}

	public void replaceStory(List<DBMessage> messageArrayList, boolean isGroupChat) {
		this.isGroupChat = isGroupChat;
		// The lock is taken on the old list, and then the field is replaced and sorted.
		synchronized (messages) {
			messages = messageArrayList;
			sort();
		}
	}

	public void clearRecords() {
		// Empties the shared list object itself, so the list passed in by the caller is emptied
		// too.
		messages.clear();
	}

	public void addRecord(DBMessage message) {
		synchronized (messages) {
			// The whole list is re-sorted after the append, so a message with an earlier time
			// lands at its time position, not at the end.
			messages.add(message);
			sort();
		}
	}

	private void sort() {
		Collections.sort(messages, new Comparator<DBMessage>() {

			@Override
			public int compare(DBMessage lhs, DBMessage rhs) {
				// A null on either side is ordered first and compares as -1.
				if (lhs == null || rhs == null) {
					return -1;
				}
				// Ascending by archived time; Collections.sort is stable, so messages with equal
				// times keep their insertion order.
				if (lhs.getArchivedTime() > rhs.getArchivedTime()) {
					return 1;
				} else {
					if (lhs.getArchivedTime() < rhs.getArchivedTime()) {
						return -1;
					} else {
						return 0;
					}
				}
			}

		});
	}
}
