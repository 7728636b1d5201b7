/*
 * Resolves a display name for a call URI. extractInfoForUri fills the given ContactInfo with the
 * raw URI at once. A background thread then tries, in order, the XSI directory, the SIP-simple or
 * XMPP contact list, XSI again, the device contacts and finally the URI itself. It writes the
 * result into the same ContactInfo and notifies the listener from that thread.
 */
package com.belrito.android.common.contacts;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.listener.CallInfoUpdateListener;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.xsi.XsiRequestManager;

import java.util.ArrayList;

public class CallInfoLoader {

	private static final String TAG = Log.getTagClient(CallInfoLoader.class);

	/**
	 * Label used when the identity of the URI strips to an empty string; the worker thread
	 * compares against it to skip every lookup after the first XSI search.
	 */
	private static final String ANONYMOUS = ClientCommonApplication.getInstance().getString(
	        R.string.anonymous);


	public void extractInfoForUri(ContactInfo info, String uri, CallInfoUpdateListener listener) {

		String number = PhoneNumberUtils.stripSeparators(ContactUtils.getContactIndenty(uri));

		Log.v(TAG, "[lookup] extract info for number: " + number);

		if (TextUtils.isEmpty(number)) {
			number = ANONYMOUS;
		}

		// The caller gets the URI as both number and name synchronously; only the name is later
		// replaced by the background lookup.
		info.setNumber(uri);
		info.setDisplayName(uri);

		extractInfoFromContacts(info, number, uri, listener);
	}

	private void extractInfoFromContacts(final ContactInfo info, final String number,
	        final String uri, final CallInfoUpdateListener listener) {

		new Thread() {

			@Override
			public void run() {
				// Search name in XSI directory
				String fullName = getNameFromXsiDirectory(number);
				// Further lookups only if number is not hidden
				if (!ANONYMOUS.equals(number)) {
					// Try to get display name using SIP|XMPP contact manager
					Contact contact = null;
					// A SIP-simple contact takes precedence; the XMPP manager is asked only when
					// the SIP-simple manager does not know the URI.
					if (ClientCommonApplication.getInstance().getSipSimpleManager()
					        .isExistingContact(uri)) {
						contact = ClientCommonApplication.getInstance().getSipSimpleManager()
						        .getSipSimpleContact(uri);
					} else {
						contact = ClientCommonApplication.getInstance().getXmppContactManager()
						        .findContact(uri);
					}

					// A found contact's name replaces the XSI result even when it is empty, which
					// then leads into the fallbacks below.
					if (contact != null) {
						fullName = contact.getDisplayName();
					}

					if (TextUtils.isEmpty(fullName)) {
						fullName = getNameFromXsiDirectory(number);
						if (TextUtils.isEmpty(fullName)) {
							DirectoryContactsManager dirMgr = DirectoryContactsManager
							        .getInstance(ClientCommonApplication.getInstance());
							fullName = dirMgr.getContactNameByPhone(number);

							// if contact info is empty, set what was passed at start
							if (TextUtils.isEmpty(fullName)) {
								fullName = uri;
							}
						}
					}
				}
				// For an anonymous number the name is whatever the first XSI search returned,
				// possibly the empty string.
				info.setNumber(uri);
				info.setDisplayName(fullName);
				Log.v(TAG, "[lookup] info extarcted: number: " + number + " name: " + fullName);

				// The listener runs on this worker thread, after both fields have been written.
				if (listener != null) {
					listener.onCallInfoUpdated();
				}
			}
		}.start();
	}

	/**
	 * Returns the display name of the first enterprise contact XSI reports for the number, or ""
	 * when the request gives no data or an empty list.
	 */
	private String getNameFromXsiDirectory(String number) {
		Log.v(TAG, "[lookup] xsi search for name");
		String contactName = "";
		XsiRequestManager manager = new XsiRequestManager(ClientCommonApplication.getInstance());
		ContactsData contactData = manager.getContactInfoByNumber(number);
		if (contactData != null) {
			ArrayList<ContactInfo> contactList = contactData.getEnterpriseContacts();
			if (contactList != null && !contactList.isEmpty()) {
				contactName = contactData.getEnterpriseContacts().get(0).getDisplayName();
			}
		}
		return contactName;
	}

}
