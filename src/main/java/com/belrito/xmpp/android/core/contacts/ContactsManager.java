/*
 * Single shared access point to the Android contacts provider. It builds contact intents, runs
 * queries that return cursors or small value lists, and resets contact frequency counters. Stored
 * system settings choose the sort and display-name columns. Cursor-based helpers need a cursor
 * positioned on a row with the _ID and LOOKUP_KEY columns, which CONTACTS_PROJECTIONS supplies,
 * and turn that row into a lookup URI. A content observer registered once in the constructor
 * relays every provider change to the registered listeners.
 */
package com.belrito.xmpp.android.core.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.QuickContact;
import android.view.View;

import com.belrito.xmpp.android.core.App;
import com.belrito.xmpp.android.logger.Logger;

import java.util.ArrayList;

public class ContactsManager {
	

    /**
     * The context is used to get the contentResolver
     */
    private Context context = App.getInstance().getApplicationContext();
	  /**
     * The resolver used to access the contacts raw data table.
     */
    private ContentResolver mResolver = context.getContentResolver();
  
    /**
     * Reads sort and display order from system settings on each call, so later changes to those
     * settings take effect without rebuilding this manager.
     */
    private ContactsDisplayAndSortOrderPreference contactsPrefs = new ContactsDisplayAndSortOrderPreference(context);
    
    /**
     * Shared column set for every Contacts query here; it includes _ID and LOOKUP_KEY, which
     * getLookupUri reads back from returned cursors.
     */
    public static final String[] CONTACTS_PROJECTIONS = {
    	Contacts._ID, 
   		Contacts.DISPLAY_NAME,
   		Contacts.DISPLAY_NAME_ALTERNATIVE,
   		Contacts.PHOTO_ID,   
   		Contacts.LOOKUP_KEY, 
   		Contacts.STARRED,
   		Contacts.TIMES_CONTACTED
   };
    
    private ContactsContentObserver contactsObserver = new ContactsContentObserver();
    
    /**
     * Guarded by its own monitor, because registration and change dispatch may run on different
     * threads.
     */
    private ArrayList<ContactsChangeListener> listeners = new ArrayList<ContactsChangeListener>();
    
	private static ContactsManager _instance;

	
    /**
     * Registers with notifyForDescendants true, so changes to any URI under Contacts.CONTENT_URI
     * reach the observer. The registration lasts as long as the process, since nothing here
     * unregisters it.
     */
    private ContactsManager() {
		context.getApplicationContext().getContentResolver()
				.registerContentObserver(Contacts.CONTENT_URI, true, contactsObserver);
	}
    
	/**
	 * Lazily creates the single instance. The second null check inside the lock stops two racing
	 * first callers from each building an instance and registering a second observer.
	 */
	public static ContactsManager getInstance() {
		
		if (_instance == null) { 
			synchronized (ContactsManager.class) {
				if (_instance == null) {
					_instance = new ContactsManager();
				}
			}
			
		}
		
		return _instance;
	}
	

	/**
	 * Opens the contacts app's insert screen with the number prefilled as a work phone.
	 */
	public static Intent generateAddContactIntent(String number) {
		Intent i = new Intent(Intent.ACTION_INSERT);
		i.setType(ContactsContract.Contacts.CONTENT_TYPE);
		i.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		i.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
		return i;
	}
	
	/**
	 * Wraps the number in a tel: URI so the contacts app can show the matching contact or offer to
	 * create one.
	 */
	public static Intent generateShowOrCreateContactIntent(String number) {
		Intent i = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT);
		i.setData(Uri.fromParts("tel",number, null));
		return i;
	}
	
	public Intent getEditContactIntent(Cursor contactCursor) {
		int contactId = contactCursor.getInt(contactCursor.getColumnIndex(Contacts._ID));
		Uri contact = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
		Intent i = new Intent(Intent.ACTION_EDIT);
		i.setData(contact);
		return i;
	}
		

	/**
	 * Returns only contacts in visible groups, sorted by the column that getContactsSortKey picks.
	 * The result is null if the query throws. The caller owns the cursor and must close it.
	 */
	public Cursor getAllContacts(){ 
	    Uri contactsUri = Contacts.CONTENT_URI; 
	    String selection = getContactsSelection();
	    String[] selectionArgs = null;
	    String sortOrder = contactsPrefs.getContactsSortKey();
	    Cursor cur = null;
	    try {
	    	cur = mResolver.query(contactsUri, CONTACTS_PROJECTIONS, selection, selectionArgs, sortOrder);	    
	    } catch (Exception e) {
		}
	    return cur;	
	}  
	
	/**
	 * DISPLAY_NAME when the display-order setting is primary or unset, otherwise
	 * DISPLAY_NAME_ALTERNATIVE.
	 */
	public String getPreferedDisplayNameKey(){
		return contactsPrefs.getDisplayOrder() == ContactsDisplayAndSortOrderPreference.DISPLAY_ORDER_PRIMARY?Contacts.DISPLAY_NAME:Contacts.DISPLAY_NAME_ALTERNATIVE; 
	}

	public String getSortOrderKey(){
		return contactsPrefs.getSortOrder() == ContactsDisplayAndSortOrderPreference.SORT_ORDER_PRIMARY?Contacts.DISPLAY_NAME:Contacts.DISPLAY_NAME_ALTERNATIVE; 
	}
	

	
	/**
	 * Restricts queries to contacts whose IN_VISIBLE_GROUP flag is 1.
	 */
	private String getContactsSelection() { 
		return Contacts.IN_VISIBLE_GROUP + " = '" + ("1") + "'";
	}
	
	/**
	 * Returns null when no contact matches or the lookup throws. Otherwise only the first matching
	 * row is used, and the cursor is closed here. Columns that are null keep the ContactInfo
	 * defaults, and starred is true only for the value 1.
	 */
	public ContactInfo getContactByPhone(String phoneNumber) {
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		ContactInfo contactInfo = null;
		try {
			Cursor cur = mResolver.query(
					uri, 
					new String[] {
							PhoneLookup.DISPLAY_NAME,
							PhoneLookup.PHOTO_ID,
							PhoneLookup.LOOKUP_KEY,
							PhoneLookup.STARRED
					}, 
					null, null, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					contactInfo = new ContactInfo();
					contactInfo.setNumber(phoneNumber);
					int idx;
					idx = cur.getColumnIndex(PhoneLookup.DISPLAY_NAME);
					if (!cur.isNull(idx)) {
						contactInfo.setDisplayName(cur.getString(idx));
					}
					idx = cur.getColumnIndex(PhoneLookup.PHOTO_ID);
					if (!cur.isNull(idx)) {
						contactInfo.setPhotoId(cur.getLong(idx));
					}
					idx = cur.getColumnIndex(PhoneLookup.LOOKUP_KEY);
					if (!cur.isNull(idx)) {
						contactInfo.setLookupKey(cur.getString(idx));
					}
					idx = cur.getColumnIndex(PhoneLookup.STARRED);
					if (!cur.isNull(idx)) {
						contactInfo.setFavorite(cur.getInt(idx) == 1);
					}
				}
				cur.close();
			}
		} catch (Exception e) {
		}
		return contactInfo;
	}
	
	/**
	 * Matches the display name exactly through a bound argument, so quotes in the name need no
	 * escaping. Returns null on failure, and the caller closes the cursor.
	 */
	public Cursor getContactByName(String name){ 
	    Uri contactUri = Contacts.CONTENT_URI; 
	    String selection = Contacts.DISPLAY_NAME + "=?";
	    String[] selectionArgs = {name};
	    Cursor cur = null;
	    try {
	    	cur = mResolver.query(contactUri, CONTACTS_PROJECTIONS, selection , selectionArgs , null);
	    } catch (Exception e) {
		}
	    return cur;		
	}
	
	/**
	 * Requeries one contact through its lookup URI, which combines _ID with LOOKUP_KEY.
	 */
	public Cursor getContact(Cursor contactCursor) {
		Uri contact = getLookupUri(contactCursor);
		Cursor cur = null;
		try {
			cur = mResolver.query(contact, CONTACTS_PROJECTIONS, null, null, null);
		} catch (Exception e) {
		}
		return cur;
	} 
	

	/**
	 * Deletes the contact the cursor row names; any failure is silently ignored.
	 */
	public void deleteContact(Cursor contactCursor) {
		Uri contact = getLookupUri(contactCursor);
		try {
			mResolver.delete(contact,null, null);
		} catch (Exception e) {
		}
	}
	
	public static Intent generateAddContactIntent() {
		Intent i = new Intent(Intent.ACTION_INSERT);
		i.setType(ContactsContract.Contacts.CONTENT_TYPE);
		return i;
	}
	
	    /** get all phone numbers for contact
     * @param contactCursor
     *            cursor positioned on the contact.
     * @return list of available contact phones.
     */
	public ArrayList<String> getAllContactPhoneNumbers(Cursor contactCursor) {
		// Delegates to the lookup-key version, so numbers come back deduplicated and in provider
		// order.
		String lookupKey = getLookupKey(contactCursor);
		return getAllContactPhoneNumbers(lookupKey);
	}
	
	private ArrayList<String> getAllContactPhoneNumbers(String lookupKey) {
		ArrayList<ContactPhoneInfo> contactPhoneInfoList = getContactPhoneInfo(lookupKey);
		ArrayList<String> data = new ArrayList<String>();

		for (int i = 0, n = contactPhoneInfoList.size(); i < n; i++) {
			ContactPhoneInfo cpi = contactPhoneInfoList.get(i);
			data.add(cpi.getNumber());
		}
		return data;
	}
	

	public String getContactName(Cursor contactCursor) {
		String name = contactCursor.getString(contactCursor.getColumnIndex(Contacts.DISPLAY_NAME));
		return name;
	}
    
    /**
     * Collects the distinct email addresses for the lookup key from the Data table, keeping the
     * first-seen order. The list is empty when there are none or the query fails.
     */
    public ArrayList<String> getContactEmails(String lookupKey) {
		Uri phoneUri = Data.CONTENT_URI;
		String[] projection = new String[] {Email._ID, Email.DATA,};
		String selection = Data.LOOKUP_KEY + "=?" + " AND "
				+ Data.MIMETYPE + "=" + "'" + Email.CONTENT_ITEM_TYPE + "'";
		String[] selectionArgs = {lookupKey};

		ArrayList<String> data = new ArrayList<String>(); 
	     
		Cursor phonesCursor = null;
		try {
			phonesCursor = mResolver.query(phoneUri, projection, selection, selectionArgs, null);			
			if (phonesCursor.moveToFirst()) {		
				do {
					String email = phonesCursor.getString(phonesCursor.getColumnIndex(Email.DATA));
					if (!data.contains(email))
						data.add(email);
		
				} while (phonesCursor.moveToNext());
			}
			phonesCursor.close();
		} catch (Exception e) {
		}
	    return data;    
	}
    
	/**
	 * The strequent URI yields starred and frequently contacted entries, filtered by the same
	 * visible-group rule as getAllContacts.
	 */
	public Cursor getAllStrequents(){ 
	    Uri contactsUri = Contacts.CONTENT_STREQUENT_URI; 
	    String selection = Contacts.IN_VISIBLE_GROUP + " = '" + ("1") + "'";
	    String[] selectionArgs = null;
	    String sortOrder = contactsPrefs.getContactsSortKey();
	    Cursor cur = null;
	    try {
	    	cur = mResolver.query(contactsUri, CONTACTS_PROJECTIONS, selection, selectionArgs , sortOrder);
	    } catch (Exception e) {
		}
	    return cur;	
	}
	

	/**
	 * Zeroing both contact counters takes this one contact off the frequent part of the strequent
	 * list.
	 */
	public void removeContactFromFrequentList(Cursor contactCursor) { 
		Uri uri = getContentUri(contactCursor);

		ContentValues values = new ContentValues();
		values.clear();
		values.put(Contacts.TIMES_CONTACTED, 0);
		values.put(Contacts.LAST_TIME_CONTACTED, 0);
		try {
			mResolver.update(uri, values, null, null);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Updates every row under Contacts.CONTENT_URI with no selection, so all contacts' counters
	 * reset to 0.
	 */
	public void clearFrequentList(Cursor contactCursor) {
		Uri uri = Contacts.CONTENT_URI;

		ContentValues values = new ContentValues();
		values.clear();
		values.put(Contacts.TIMES_CONTACTED, 0);
		values.put(Contacts.LAST_TIME_CONTACTED, 0);
		try {
			mResolver.update(uri, values, null, null);
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the small QuickContact badge for the cursor's contact, anchored to the given view.
	 */
	public void showTextCallWidget(Context context,View view, Cursor contactCursor) {
		Uri contactUri = getLookupUri(contactCursor);
		ContactsContract.QuickContact.showQuickContact(context, view, contactUri, QuickContact.MODE_SMALL, null);
	}

	/**
	 * Combining _ID with LOOKUP_KEY lets the provider find the contact even if its _ID has changed
	 * since the cursor was read.
	 */
	private Uri getLookupUri(Cursor contactCursor) {
		long id = getContactId(contactCursor);
		String lookupKey = getLookupKey(contactCursor);
		Uri contact = Contacts.getLookupUri(id, lookupKey);
		return contact;
	}
	
	

	/**
	 * Resolves the lookup URI to a current content URI through the provider; lookupContact returns
	 * null when the contact no longer exists.
	 */
	private Uri getContentUri(Cursor contactCursor) {
		Uri contactLookupUri = getLookupUri(contactCursor);
		Uri uri = Contacts.lookupContact(mResolver, contactLookupUri);
		return uri;
	}

	private String getLookupKey(Cursor contactCursor) {
		return contactCursor.getString(contactCursor.getColumnIndex(Contacts.LOOKUP_KEY));
	}

	private long getContactId(Cursor contactCursor) {
		 return contactCursor.getLong(contactCursor.getColumnIndex(Contacts._ID));
	}
    

	    /** get all phone numbers/type for contact
	     * @param contactCursor
	     *            cursor positioned on the contact.
	     * @return list of available contact phones.
	     */
		public ArrayList<ContactPhoneInfo> getContactPhoneInfo(Cursor contactCursor) {
			String lookupKey = getLookupKey(contactCursor);
			return getContactPhoneInfo(lookupKey);
		}

	/**
	 * Falls back to TYPE_WORK when there is no match or the query fails; otherwise it returns the
	 * first matching row's phone type.
	 */
	public int getContactPhoneType(String phoneNumber) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		int phoneType = CommonDataKinds.Phone.TYPE_WORK;
		try {
			Cursor cur = mResolver.query(
					uri, 
					new String[] {
							ContactsContract.PhoneLookup.TYPE
					}, 
					null, null, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					int idx = cur.getColumnIndex(ContactsContract.PhoneLookup.TYPE);
					phoneType = cur.getInt(idx);
				}
				cur.close();
			}
		} catch (Exception e) {
		}
		return phoneType;
	}


		/**
		 * Reads number, type and label rows for the lookup key from the Data table, filtered to
		 * the phone MIME type.
		 */
		public ArrayList<ContactPhoneInfo> getContactPhoneInfo(String lookupKey) {
			Uri phoneUri = Data.CONTENT_URI;
			String[] projection = new String[] { Phone.NUMBER, Phone.TYPE,
					Phone.LABEL };

			String selection = Data.LOOKUP_KEY + "=?" + " AND "
					+ Data.MIMETYPE + "=" + "'" + Phone.CONTENT_ITEM_TYPE + "'";
			String[] selectionArgs = {lookupKey};
			
			ArrayList<ContactPhoneInfo> data = new ArrayList<ContactPhoneInfo>();

			Cursor phonesCursor = null;
			try {
				phonesCursor = this.mResolver.query(phoneUri, projection,
						selection, selectionArgs, null);
				ArrayList<String> phones = new ArrayList<String>();
				if (phonesCursor != null) { 
					int phoneNumberIdx = phonesCursor.getColumnIndex(projection[0]);
					int phoneTypeIdx = phonesCursor.getColumnIndex(projection[1]);
					int phoneLabelIdx = phonesCursor.getColumnIndex(projection[2]);
					if (phonesCursor.moveToFirst()) {         
						do {
							String phone = phonesCursor.getString(phoneNumberIdx);
							// Deduplicates by exact string, so the first row's type and label win.
							// For example, +1555 and +1 555 both stay, because the strings differ.
							if (!phones.contains(phone)) {
								phones.add(phone);
								int phoneType = phonesCursor.getInt(phoneTypeIdx);
								String label = phonesCursor.getString(phoneLabelIdx);
								ContactPhoneInfo cpi = new ContactPhoneInfo(phone,phoneType, label);
								data.add(cpi);
							}
						} while (phonesCursor.moveToNext());
					}
					phonesCursor.close();
				}
			} catch (Exception e) {
			}
		    return data;    
		}
		
	   interface ContactsChangeListener { 
		    void onChange();  
	   } 
	   
		/**
		 * Created with a null Handler, so no Handler is used to post the callback.
		 */
		private class ContactsContentObserver extends ContentObserver {
			public ContactsContentObserver() {
				super(null);
			}
	
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				
				Logger.logTrace("com.belrito.xmpp.android.core",
						"Calling onChange: selfChange=" + selfChange);
				
				// Copies the listeners under the lock and calls them outside it. This lets a
				// listener register or unregister during dispatch without a
				// ConcurrentModificationException, and without holding the lock while listener
				// code runs.
				ArrayList<ContactsChangeListener> snapshot;
				synchronized (listeners) {
					snapshot = new ArrayList<ContactsChangeListener>(listeners);
				}
				for (ContactsChangeListener l : snapshot) {
					l.onChange();
				}
			}

			/**
			 * Returning true means changes made through this app's own resolver also trigger
			 * onChange.
			 */
			@Override
			public boolean deliverSelfNotifications() {
				return true;
			}
		}
		
		/**
		 * Adds the listener with no duplicate check, so a listener registered twice is called
		 * twice per change.
		 */
		public void registerListeners(ContactsChangeListener l)  {
			synchronized (listeners) {
				listeners.add(l);
			}
		}

		public void unregisterListeners(ContactsChangeListener l)  {
			synchronized (listeners) {
				listeners.remove(l);
			}
		}
		
		
}
