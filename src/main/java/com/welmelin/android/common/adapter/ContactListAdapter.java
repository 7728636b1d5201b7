/*
 * Feeds a list view with contacts, optionally split into a favorites section and an all section
 * marked by title rows. getCount and getItem map each position to a title string, a favorite
 * contact or an entry of the main list, and getView picks a row builder from the runtime type of
 * that item. The three contact row builders share one layout and one ViewHolder shape. Each one
 * sets every visibility, text, tag and image it touches, because recycled rows keep the previous
 * contact's state. updateContacts swaps both sources and triggers a full redraw.
 */
package com.welmelin.android.common.adapter;

import android.content.Context;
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
import com.belrito.android.sipsimple.SipSimpleContact;
import com.belrito.android.sipsimple.SipSimplePresence;
import com.belrito.android.sipsimple.SipSimpleUserPresenceState;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.bo.XMPPContact;
import com.welmelin.android.common.util.ResUtils;

import java.util.List;

public class ContactListAdapter extends BaseAdapter {

	/**
	 * Main contacts; when favorites is set they follow the all title row.
	 */
	private List<Contact> list;
	private Context context;
	/**
	 * When null, no title rows are produced and positions map one-to-one onto list.
	 */
	private Group favorites;
	/**
	 * Taken once from the application singleton; it loads XMPP avatars into the row image views.
	 */
	private XmppAvatarManager xmppAvatarManager;

	public ContactListAdapter(Context context, List<Contact> list, Group favorites) {
		this.list = list;
		this.context = context;
		this.favorites = favorites;
		this.xmppAvatarManager = ClientCommonApplication.getInstance().getXmppAvatarManager();
	}

	@Override
	public int getItemViewType(int position) {
		Object obj = getItem(position);
		// Titles get type 0 and every contact kind gets type 1, so a recycled title row, whose
		// holder only has title filled, is never handed to a contact builder.
		return obj instanceof String ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover both values returned by getItemViewType.
		return 2;
	}

	@Override
	public int getCount() {
		// With favorites set, one row is added for the all title, plus a favorites title and one
		// row per favorite when there are any; for 2 favorites and 3 contacts that is 3 + 1 + 3 =
		// 7.
		int count = list.size();
		if (favorites != null) {
			count++;
			if (!favorites.getContacts().isEmpty()) {
				count += favorites.getContacts().size() + 1;
			}
		}
		return count;
	}

	// With favorites: optional "favorites" title and entries, then the "all" title followed by the contacts.
	public Object getItem(int position) {
		if (favorites == null) {
			return list.get(position);
		} else {
			if (favorites.getContacts().isEmpty()) {
				if (0 == position) {
					return context.getString(R.string.all);
				} else {
					// Favorites is empty here, so the offset is just the all title: position 1
					// maps to list index 0.
					return list.get(position - favorites.getContacts().size() - 1);
				}
			} else {
				if (0 == position) {
					return context.getString(R.string.favorites);
				} else if (position < favorites.getContacts().size() + 1) {
					return favorites.getContacts().get(position - 1);
				} else if (position == getCount() - list.size() - 1) {
					return context.getString(R.string.all);
				} else {
					// Skips the favorites title, the favorites and the all title: with 2
					// favorites, position 4 maps to list index 0.
					return list.get(position - favorites.getContacts().size() - 2);
				}
			}
		}
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever list or favorites change.
		return position;
	}

	public void updateContacts(List<Contact> requestedGroup, Group favorites) {
		this.list = requestedGroup;
		this.favorites = favorites;
		// Makes the list view re-read getCount and getItem against the new sources.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object obj = getItem(position);
		// Anything that is not a String, XMPPContact or SipSimpleContact is cast to
		// ExtendedContact.
		return obj instanceof String ? getTitleView(context, convertView, (String) obj) : obj instanceof XMPPContact ? getXMPPContactView(
				context, convertView, (XMPPContact) obj) : obj instanceof SipSimpleContact ? getSipSimpleContactView(context, convertView,
				(SipSimpleContact) obj) : getExtendedContactView(context, convertView, (ExtendedContact) obj);
	}

	/**
	 * Shared by title and contact rows; a title row fills only title, and contact rows fill the
	 * other five fields.
	 */
	private static class ViewHolder {
		TextView title;
		TextView freeText;
		TextView name;
		ImageView avatar;
		ImageView presenceIcon;
		ImageView favoriteIcon;
	}

	private View getTitleView(Context context, View convertView, String title) {
		View localConvertView;
		ViewHolder holder;
		// With no convertView the layout is inflated and the view lookups are cached in its tag;
		// otherwise the tag holds the holder of an earlier row of the same view type.
		if (null == convertView) {
			localConvertView = View.inflate(context, R.layout.addressbook_item_title, null);
			holder = new ViewHolder();
			holder.title = (TextView) localConvertView.findViewById(R.id.title);
			localConvertView.setTag(holder);
		} else {
			localConvertView = convertView;
			holder = (ViewHolder) localConvertView.getTag();
		}
		holder.title.setText(title);
		return localConvertView;
	}

	private View getExtendedContactView(Context context, View convertView, ExtendedContact contact) {
		View localConvertView;
		ViewHolder holder;
		if (null == convertView) {
			localConvertView = View.inflate(context, R.layout.contact_info_layout_raw, null);
			holder = new ViewHolder();
			holder.presenceIcon = (ImageView) localConvertView.findViewById(R.id.presenceicon);
			holder.freeText = (TextView) localConvertView.findViewById(R.id.presencemessage);
			holder.favoriteIcon = (ImageView) localConvertView.findViewById(R.id.favoriteBuddyImageView);
			holder.avatar = (ImageView) localConvertView.findViewById(R.id.avatar);
			holder.name = (TextView) localConvertView.findViewById(R.id.contactname);
			localConvertView.setTag(holder);
		} else {
			localConvertView = convertView;
			holder = (ViewHolder) localConvertView.getTag();
		}

		String contactName = contact.getDisplayName();

		// An empty name or the literal "null null" falls back to the first JID, then the first
		// conference number, then the first home phone, each only if present; if none applies, the
		// original value is shown.
		if (TextUtils.isEmpty(contactName) || contactName.equals("null null")) {
			if (!contact.getJidList().isEmpty() && !TextUtils.isEmpty(contact.getJidList().get(0))) {
				contactName = contact.getJidList().get(0);
			} else if (!contact.getConfNumberList().isEmpty() && contact.getConfNumberList().get(0) != null) {
				contactName = contact.getConfNumberList().get(0).toString();
			} else if (!contact.getHomePhoneList().isEmpty() && !TextUtils.isEmpty(contact.getHomePhoneList().get(0).getNumber())) {
				contactName = contact.getHomePhoneList().get(0).toString();
			}
		}
		holder.name.setText(contactName);

		if (contact.isFavorite()) {
			holder.favoriteIcon.setVisibility(View.VISIBLE);
		} else {
			holder.favoriteIcon.setVisibility(View.GONE);
		}

		// The first JID, if any, is looked up among known XMPP contacts; only a match gets an XMPP
		// avatar, presence and note.
		XMPPContact xmppContact = null;
		if (!contact.getJidList().isEmpty()) {
			String jid = contact.getJidList().get(0);
			xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jid);
		}
		if (xmppContact == null) {
			// Clearing the tag keeps a recycled row from carrying the URI of an earlier contact.
			holder.avatar.setTag(null);
			// Entries with a conference number show the conference image instead of the default
			// avatar.
			if (!contact.getConfNumberList().isEmpty()) {
				holder.avatar.setImageResource(R.drawable.default_conference);
			} else {
				holder.avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
			}

			holder.freeText.setVisibility(View.INVISIBLE);
			holder.presenceIcon.setVisibility(View.INVISIBLE);
		} else {
			// Must be made visible again, because the branch above hides it on rows this view may
			// have shown before.
			holder.presenceIcon.setVisibility(View.VISIBLE);
			String uri = xmppContact.getUri();
			// The tag is set to the URI before displayImage is asked to load into this view.
			holder.avatar.setTag(uri);
			xmppAvatarManager.displayImage(uri, holder.avatar);
			// The note shows only for a subscribed, online contact; here it has no " - " prefix,
			// unlike in getXMPPContactView.
			if (!xmppContact.isSubscribed() || xmppContact.isOffline()) {
				holder.freeText.setText("");
				holder.freeText.setVisibility(View.INVISIBLE);
			} else {
				if (!TextUtils.isEmpty(xmppContact.getNote())) {
					holder.freeText.setText(xmppContact.getNote());
					holder.freeText.setVisibility(View.VISIBLE);
				} else {
					holder.freeText.setText("");
					holder.freeText.setVisibility(View.INVISIBLE);
				}
			}
			// Unlike getXMPPContactView, the icon comes from ResUtils even for unsubscribed or
			// offline contacts; an id of 0 or less falls back to the offline icon.
			int presenceId = ResUtils.getXMPPStatusResId(xmppContact, xmppContact.getXmppPresenceState());
			if (presenceId > 0) {
				holder.presenceIcon.setImageResource(presenceId);
			} else {
				holder.presenceIcon.setImageResource(R.drawable.status_offline);
			}
		}
		return localConvertView;
	}

	private View getXMPPContactView(Context context, View convertView, XMPPContact contact) {
		View localConvertView;
		ViewHolder holder;
		if (null == convertView) {
			localConvertView = View.inflate(context, R.layout.contact_info_layout_raw, null);
			holder = new ViewHolder();
			holder.presenceIcon = (ImageView) localConvertView.findViewById(R.id.presenceicon);
			holder.freeText = (TextView) localConvertView.findViewById(R.id.presencemessage);
			holder.favoriteIcon = (ImageView) localConvertView.findViewById(R.id.favoriteBuddyImageView);
			holder.avatar = (ImageView) localConvertView.findViewById(R.id.avatar);
			holder.name = (TextView) localConvertView.findViewById(R.id.contactname);
			localConvertView.setTag(holder);
		} else {
			localConvertView = convertView;
			holder = (ViewHolder) localConvertView.getTag();
		}

		String uri = contact.getUri();
		// Plain XMPP contacts never show the favorite marker and always show a presence icon.
		holder.favoriteIcon.setVisibility(View.GONE);
		holder.presenceIcon.setVisibility(View.VISIBLE);
		holder.avatar.setTag(uri);
		xmppAvatarManager.displayImage(uri, holder.avatar);
		String contactName = contact.getDisplayName();

		// An empty or "null null" display name falls back to the local name, and if that is empty
		// too, to the URI.
		if (TextUtils.isEmpty(contactName) || contactName.equals("null null")) {
			contactName = contact.getLocalName();
			if (TextUtils.isEmpty(contactName)) {
				contactName = contact.getUri();
			}
		}

		holder.name.setText(contactName);
		// Unsubscribed or offline contacts get the offline icon and no note, without asking
		// ResUtils.
		if (!contact.isSubscribed() || contact.isOffline()) {
			holder.freeText.setText("");
			holder.freeText.setVisibility(View.INVISIBLE);
			holder.presenceIcon.setImageResource(R.drawable.status_offline);
		} else {
			if (!TextUtils.isEmpty(contact.getNote())) {
				// The note is shown with a " - " prefix.
				holder.freeText.setText(" - " + contact.getNote());
				holder.freeText.setVisibility(View.VISIBLE);
			} else {
				holder.freeText.setText("");
				holder.freeText.setVisibility(View.INVISIBLE);
			}

			int presenceId = ResUtils.getXMPPStatusResId(contact, contact.getXmppPresenceState());
			if (presenceId > 0) {
				holder.presenceIcon.setImageResource(presenceId);
			} else {
				holder.presenceIcon.setImageResource(R.drawable.status_offline);
			}
		}
		return localConvertView;
	}

	private View getSipSimpleContactView(Context context, View convertView, SipSimpleContact contact) {
		View localConvertView;
		ViewHolder holder;
		if (null == convertView) {
			localConvertView = View.inflate(context, R.layout.contact_info_layout_raw, null);
			holder = new ViewHolder();
			holder.presenceIcon = (ImageView) localConvertView.findViewById(R.id.presenceicon);
			holder.freeText = (TextView) localConvertView.findViewById(R.id.presencemessage);
			holder.favoriteIcon = (ImageView) localConvertView.findViewById(R.id.favoriteBuddyImageView);
			holder.avatar = (ImageView) localConvertView.findViewById(R.id.avatar);
			holder.name = (TextView) localConvertView.findViewById(R.id.contactname);
			localConvertView.setTag(holder);
		} else {
			localConvertView = convertView;
			holder = (ViewHolder) localConvertView.getTag();
		}

		// SIP rows take the drawable from the contact itself rather than from an avatar manager,
		// so the tag is cleared.
		holder.avatar.setTag(null);
		holder.favoriteIcon.setVisibility(View.GONE);
		holder.presenceIcon.setVisibility(View.VISIBLE);
		if (null == contact.getAvatarDrawable()) {
			holder.avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
		} else {
			holder.avatar.setImageDrawable(contact.getAvatarDrawable());
		}

		String contactName = contact.getDisplayName();
		holder.name.setText(contactName);

		SipSimplePresence presence = contact.getPresence();
		// These empty defaults apply when the contact has no presence, and the state search then
		// runs on an empty string.
		String available = "";
		String freeText = "";
		if (presence != null) {
			// The mode becomes a status text through the context; the state is then found by
			// matching that text against each state's associated text, and only an OFFLINE match
			// takes the branch below.
			available = ResUtils.getSipSimpleStatusText(context, presence.getPresenceMode());
			freeText = presence.getFreeText();
		}
		SipSimpleUserPresenceState state = SipSimpleUserPresenceState.searchByAssociatedText(available);
		if (state == SipSimpleUserPresenceState.OFFLINE) {
			holder.freeText.setText("");
			holder.freeText.setVisibility(View.INVISIBLE);
			holder.presenceIcon.setImageResource(R.drawable.status_offline);
		} else {
			if (!TextUtils.isEmpty(freeText)) {
				holder.freeText.setText(freeText);
				holder.freeText.setVisibility(View.VISIBLE);
			} else {
				holder.freeText.setText("");
				holder.freeText.setVisibility(View.INVISIBLE);
			}
			// The icon is chosen from the raw presence mode: it is matched to a state, whose
			// associated text ResUtils maps to a drawable id, with 0 or less meaning the offline
			// icon.
			int presenceId = ResUtils.getSipSimpleStatusResId(SipSimpleUserPresenceState.searchByAssociatedText(presence.getPresenceMode()).getAssociatedText());
			if (presenceId > 0) {
				holder.presenceIcon.setImageResource(presenceId);
			} else {
				holder.presenceIcon.setImageResource(R.drawable.status_offline);
			}
		}
		return localConvertView;
	}

}
