/*
 * Searches the device's contacts and the XSI enterprise directory. A lazily created singleton
 * loads two maps from the contacts provider when constructed: contact id to its distinct phone
 * numbers, and contact id to display name. Local ContactInfo lists are built from these maps.
 * Directory searches run on worker threads, either at once or after a delay on a Timer, and report
 * through a listener; with XSI caching configured, the whole directory is fetched once and
 * filtered in memory until clear() drops it.
 */
package com.belrito.android.common.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.xsi.XsiRequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DirectoryContactsManager {
	private static final String TAG = Log.getTagClient(DirectoryContactsManager.class);
	/**
	 * Delay in milliseconds before a typed, non-forced directory search is sent.
	 */
	private static final int SEARCH_DELAY = 2000;
	private static DirectoryContactsManager instance = null;
	private static final String[] PEOPLE_PROJECTION = new String[] { ContactsContract.Contacts._ID,
	        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER };

	private static final String[] PHONE_PROJECTION = new String[] {
	        ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
	        ContactsContract.CommonDataKinds.Phone.TYPE,
	        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };

	/**
	 * Limits contact queries to entries with at least one phone number.
	 */
	private static final String PEOPLE_SELECTION = ContactsContract.Contacts.HAS_PHONE_NUMBER
	        + " = 1";

	/**
	 * The delayed search waiting to run, if any; each call to handleDirectorySearch cancels it
	 * before possibly scheduling a new one.
	 */
	private TimerTask searchTimerTask;

	/**
	 * Whole directory used for cached searches; null before the first cached search and after
	 * clear().
	 */
	private ArrayList<ContactInfo> globalContacts;

	private ContentResolver resolver;

	/**
	 * populatePhonesMap only adds to this map, so a repeated call merges new numbers into the
	 * existing entries.
	 */
	private HashMap<Long, ArrayList<String>> localNumbersMap = new HashMap<Long, ArrayList<String>>();

	private HashMap<Long, String> localContactNamesMap = new HashMap<Long, String>();

	private Timer searchTimer = new Timer();

	/**
	 * The maps are loaded here; populateLocalContacts is the only other place that reloads them.
	 */
	private DirectoryContactsManager(Context context) {
		resolver = context.getContentResolver();
		populatePhonesMap();
		populateContactNamesMap();
	}

	/**
	 * The context is used only on the first call, for its content resolver; later calls return the
	 * same instance whatever context they pass.
	 */
	public static DirectoryContactsManager getInstance(Context context) {
		if (instance == null) {
			instance = new DirectoryContactsManager(context);
		}
		return instance;
	}

	public void clear() {
		if (globalContacts != null) {
			globalContacts = null;
		}
	}

	/**
	 * An empty filter lists every cached contact; otherwise the provider's name filter supplies
	 * matching ids, which are turned into entries from the cached maps. Returns an empty list
	 * rather than null when there is no cursor or an exception occurs.
	 */
	public ArrayList<ContactInfo> populateLocalContacts(String filterStr) {
		ArrayList<ContactInfo> contactList;
		if (TextUtils.isEmpty(filterStr)) {
			contactList = createAllLocalContactsList();
		} else {
			try {
				Cursor cursor = searchInLocalContactsByName(filterStr);
				if (cursor != null) {
					contactList = createFilteredContactsList(cursor, filterStr);
					// Null means some id had no cached name, a contact added after the maps were
					// loaded; both maps are reloaded and the same cursor is walked again, which
					// createFilteredContactsList rewinds first.
					if (contactList == null) {
						populatePhonesMap();
						populateContactNamesMap();
						contactList = createFilteredContactsList(cursor, filterStr);
					}
					cursor.close();
					if (contactList == null) {
						contactList = new ArrayList<ContactInfo>();
					}
				} else {
					contactList = new ArrayList<ContactInfo>();
				}
			} catch (Exception e) {
				Log.e(TAG, "Caught exception in populateLocalContacts: ", e);
				contactList = new ArrayList<ContactInfo>();
			}
		}
		return contactList;
	}

	/**
	 * Returns false when no search is started. Example with caching off: "" returns false; "a"
	 * returns false unless forced; "ab" is scheduled for 2000 ms later, and a call with "abc"
	 * before then cancels it and schedules "abc" instead.
	 */
	public boolean handleDirectorySearch(String searchString,
	        DirectoryContactsSearchListener listener, boolean forceSearch) {
		cancelDirectorySearch();
		boolean sucess = true;
		if (TextUtils.isEmpty(searchString)) {
			// An empty string is searched only against the cache, where it yields the whole
			// directory.
			if (isCacheContactInfosNeeded()) {
				searchInDir(searchString, listener);
			} else {
				sucess = false;
			}
		} else {
			if (forceSearch) {
				searchInDir(searchString, listener);
			} else {
				if (searchString.length() > 1) {
					searchTimerTask = new SearchTimerTask(searchString, listener);
					searchTimer.schedule(searchTimerTask, SEARCH_DELAY);
				} else {
					sucess = false;
				}
			}
		}
		return sucess;
	}

	/**
	 * Returns "" for an empty number, null when nothing matches or the query throws, and otherwise
	 * the display name of the first row the phone filter returns.
	 */
	public String getContactNameByPhone(String phoneNumber) {
		String searchValue;

		if (TextUtils.isEmpty(phoneNumber)) {
			searchValue = "";
		} else {
			searchValue = null;
			try {
				Cursor c = searchInLocalContactsByPhone(phoneNumber);
				if (c != null) {
					if (c.moveToFirst()) {

						// Accept partial matching of phone numbers only for phones
						// with 8 or more digits.
						// Otherwise require full match.
						if (phoneNumber.length() < 8) {
							// Numbers under 8 characters need an exact match once separators are
							// stripped from the stored number: "1234" matches "12-34" but not
							// "51234". Longer numbers accept the provider's first result as is.
							String contactNumber = c
							        .getString(c
							                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							boolean matched = false;
							if (contactNumber != null) {
								matched = phoneNumber.equalsIgnoreCase(PhoneNumberUtils
								        .stripSeparators(contactNumber));
							}

							if (matched) {
								searchValue = c
								        .getString(c
								                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
							}

						} else {
							searchValue = c
							        .getString(c
							                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
						}

					}
					c.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "Caught exception in getContactByPhone: ", e);
			}
		}
		return searchValue;
	}

	/**
	 * Builds contact id to distinct non-empty numbers; a number stored twice for one contact
	 * appears once.
	 */
	private void populatePhonesMap() {
		Cursor phones = getNumbersDB();
		if (phones != null) {
			int numberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			int numberContactIdIndex = phones
			        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
			// Rewinds so the loop visits every row from the first.
			phones.moveToPosition(-1);

			while (phones.moveToNext()) {
				long idPhone = phones.getLong(numberContactIdIndex);
				String tn = phones.getString(numberIndex);

				if (!StringUtils.isEmpty(tn)) {

					ArrayList<String> userPhones = localNumbersMap.get(idPhone);
					if (userPhones == null) {
						userPhones = new ArrayList<String>();
					}

					if (!userPhones.contains(tn)) {
						userPhones.add(tn);
						localNumbersMap.put(idPhone, userPhones);
					}
				}
			}
			phones.close();
		}

	}

	private void populateContactNamesMap() {

		Cursor contacts = getAllLocalContacts();
		if (contacts != null) {
			int displayNameIndex = contacts
			        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			int contactIdIndex = contacts.getColumnIndex(ContactsContract.Contacts._ID);

			contacts.moveToPosition(-1);
			while (contacts.moveToNext()) {
				String name = contacts.getString(displayNameIndex);
				long id = contacts.getLong(contactIdIndex);
				localContactNamesMap.put(id, name);

			}
			contacts.close();
		}
	}

	/**
	 * One LOCAL entry per number of each contact with a non-empty cached name. Iteration is over
	 * the numbers map, so named contacts without numbers are absent, and the order follows HashMap
	 * iteration.
	 */
	private ArrayList<ContactInfo> createAllLocalContactsList() {
		ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();

		Set<Long> idSet = localNumbersMap.keySet();
		for (Long idContact : idSet) {
			String name = localContactNamesMap.get(idContact);
			if (!TextUtils.isEmpty(name)) {
				ArrayList<String> numbers = localNumbersMap.get(idContact);
				String displayName = name;

				for (String number : numbers) {
					ContactInfo temp = new ContactInfo();
					temp.setDisplayName(displayName);
					temp.setNumber(number);
					temp.setType(ContactInfo.LOCAL);
					contactList.add(temp);
				}
			}
		}
		return contactList;
	}

	/**
	 * Returns null as soon as an id has no cached name, discarding partial results so the caller
	 * can reload and retry; ids without cached numbers are skipped. Names are re-checked with a
	 * case-insensitive substring test.
	 */
	private ArrayList<ContactInfo> createFilteredContactsList(
	        android.database.Cursor contactCursor, String inputText) {
		ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();
		contactCursor.moveToPosition(-1);
		int contactIdIndex = contactCursor.getColumnIndex(ContactsContract.Contacts._ID);
		String filter = inputText.toLowerCase();
		while (contactCursor.moveToNext()) {
			long id = contactCursor.getLong(contactIdIndex);
			String name = localContactNamesMap.get(id);
			if (TextUtils.isEmpty(name)) {
				contactList = null;
				break;
			}
			ArrayList<String> numbers = localNumbersMap.get(id);
			if (numbers != null && name.toLowerCase().contains(filter)) {
				String displayName = name;

				for (String number : numbers) {
					ContactInfo temp = new ContactInfo();
					temp.setDisplayName(displayName);
					temp.setNumber(number);
					temp.setType(ContactInfo.LOCAL);
					contactList.add(temp);
				}
			}
		}
		return contactList;
	}

	private void cancelDirectorySearch() {
		// cancel stops a task still waiting and purge drops it from the timer queue; a search
		// already handed to its thread still reports to its listener.
		if (searchTimerTask != null) {
			searchTimerTask.cancel();
			searchTimer.purge();
		}
	}

	private Cursor getAllLocalContacts() {
		return resolver.query(ContactsContract.Contacts.CONTENT_URI, PEOPLE_PROJECTION,
		        PEOPLE_SELECTION, null, null);
	}

	private Cursor searchInLocalContactsByPhone(String number) {
		Uri search = Uri
		        .withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, number);
		return resolver.query(search, PHONE_PROJECTION, null, null, null);
	}

	private Cursor searchInLocalContactsByName(String name) {
		Uri search = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, name);
		return resolver.query(search, new String[] { ContactsContract.Contacts._ID },
		        PEOPLE_SELECTION, null, null);
	}

	private Cursor getNumbersDB() {
		return resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION,
		        null, null, null);
	}

	private void searchInDir(final String searchString,
	        final DirectoryContactsSearchListener listener) {
		// The listener is called on this worker thread and receives null when the XSI request
		// returns no data.
		new Thread() {
			@Override
			public void run() {
				ArrayList<ContactInfo> result = null;
				if (isCacheContactInfosNeeded()) {
					result = searchInCacheGlobalContacts(searchString);
				} else {
					XsiRequestManager manager = new XsiRequestManager(
					        ClientCommonApplication.getInstance());
					ContactsData data = manager.getDirRequest(searchString);
					if (data != null) {
						result = data.getEnterpriseContacts();
					}
				}
				listener.onSearchCompleted(result, searchString);
			}
		}.start();
	}

	private class SearchTimerTask extends TimerTask {
		private String searchString;
		private DirectoryContactsSearchListener listener;

		public SearchTimerTask(String searchString, DirectoryContactsSearchListener listener) {
			this.searchString = searchString;
			this.listener = listener;
		}

		/**
		 * Runs on the Timer thread and hands off at once to a new thread, so the Timer thread is
		 * free for the next scheduled search.
		 */
		@Override
		public void run() {
			searchInDir(this.searchString, this.listener);
		}

	}

	private boolean isCacheContactInfosNeeded() {
		return (ClientCommonApplication.getInstance().getUCConfiguration().isXsiCacheEnabled());
	}

	/**
	 * The first call fetches the whole directory with an empty search string; if that returns no
	 * data, null is returned and the next call tries the fetch again.
	 */
	private ArrayList<ContactInfo> searchInCacheGlobalContacts(String searchString) {
		if (globalContacts == null) {
			XsiRequestManager manager = new XsiRequestManager(
			        ClientCommonApplication.getInstance());
			ContactsData data = manager.getDirRequest("");

			if (data != null) {
				globalContacts = data.getEnterpriseContacts();
			} else {
				return null;
			}
		}

		if (TextUtils.isEmpty(searchString)) {
			// Shallow copy: callers may change the list without touching the cache, but the
			// ContactInfo objects are shared.
			return (ArrayList<ContactInfo>) globalContacts.clone();
		} else {
			// Case-insensitive substring match on display name, so "ann" finds "Joanne Smith".
			searchString = searchString.toLowerCase();
			ArrayList<ContactInfo> searchResults = new ArrayList<ContactInfo>();
			String contactName;
			for (int i = 0; i < globalContacts.size(); i++) {
				contactName = globalContacts.get(i).getDisplayName();
				if (contactName.toLowerCase().contains(searchString)) {
					searchResults.add(globalContacts.get(i));
				}
			}
			return searchResults;
		}
	}

}
