/*
 * Shows directory search results as rows with a name, a default number and an avatar, coloring
 * where the search string occurs in each name. getView reuses rows through a ViewHolder, builds
 * the name through getHighlightedName, and picks the avatar source by whether the entry is a
 * directory.
 */
package com.welmelin.android.common.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.contacts.ContactInfo;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.ContactAvatarManager;

import java.util.ArrayList;

public class DirectoryListAdapter extends BaseAdapter {

	private ArrayList<ContactInfo> directoryArrayList;
	private LayoutInflater mInflater;
	/**
	 * Taken from the application singleton; it loads contact avatars keyed by number.
	 */
	private ContactAvatarManager imageManager = ClientCommonApplication.getInstance().getContactAvatarManager();
	private String searchStr;
	/**
	 * Resolved once in the constructor from the light blue color resource.
	 */
	private int matchSearchColor;

	public DirectoryListAdapter(Context context, ArrayList<ContactInfo> results, String searchString) {

		directoryArrayList = results;
		mInflater = LayoutInflater.from(context);
		searchStr = searchString;
		matchSearchColor = context.getResources().getColor(R.color.android_light_blue);
	}

	public int getCount() {

		return directoryArrayList.size();
	}

	public Object getItem(int position) {

		return directoryArrayList.get(position);
	}

	public long getItemId(int position) {

		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.directory_entry, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.contact_name);
			holder.number = (TextView) convertView.findViewById(R.id.contact_number);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(getHighlightedName(position));
		holder.number.setText(directoryArrayList.get(position).getDefaultNumber());
		
		// Directory entries use a fixed image and clear the tag; other entries are tagged with
		// their default number, which is also the key handed to the avatar manager.
		if (directoryArrayList.get(position).isDirectory()) {
			holder.avatar.setTag(null);
			holder.avatar.setImageDrawable(AvatarUtils.getDirectoryAvatarImage());
		} else {			
			String number = directoryArrayList.get(position).getDefaultNumber();
			holder.avatar.setTag(number);
			imageManager.displayImage(number, holder.avatar);
		}
		
		return convertView;
	}
	
	private Spannable getHighlightedName(int position) {
		String name = directoryArrayList.get(position).getDisplayName();
		
		Spannable wordToSpan = new SpannableString(name);
		
		// A null or empty search leaves the name unstyled.
		if (!TextUtils.isEmpty(searchStr)) {
			name = name.toLowerCase();
			// The field itself is overwritten with its lowercase form, so later rows reuse the
			// lowered string.
			searchStr = searchStr.toLowerCase();
			
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(matchSearchColor);
			

			// Every start offset where the search could still fit is tried; for "John Smith" and
			// "sm", the lowercased name matches at i = 5, and the span covers 5 to 7 over the
			// original "Sm". A search longer than the name gives no iterations.
			for (int i = 0; i < (name.length() - searchStr.length() + 1); i++) {
				if (name.startsWith(searchStr, i)) {
					wordToSpan.setSpan(colorSpan, i, searchStr.length() + i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		
		return wordToSpan;
	}
	
	private static class ViewHolder {
		TextView name;
		TextView number;
		ImageView avatar;
	}
}
