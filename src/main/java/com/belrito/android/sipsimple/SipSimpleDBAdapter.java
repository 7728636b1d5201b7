/*
 * Persists SIP SIMPLE contacts and chat messages in a two-table SQLite file. Each row carries, in
 * login_name, the SIP user name current at write time. Every read and delete except getAllMessages
 * filters on it, so each account sees only its own rows; the presence, avatar and subscription
 * updates match on user_id alone. open must run before any other call, since all of them go
 * through mDb, and close releases it. On a version change the helper copies rows into memory,
 * recreates both tables and writes the rows back.
 */
package com.belrito.android.sipsimple;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.ArrayList;
import java.util.Calendar;

public class SipSimpleDBAdapter {
	/**
	 * Column names; the strings, spellings included, must match the create statements below, since
	 * queries and ContentValues use them verbatim.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_LOGIN_NAME = "login_name";
	public static final String KEY_USER_SUBSCRIPTION_TYPE = "user_subscription_type";
	public static final String KEY_USER_PRESENCE_MODE = "user_precence_mode";
	public static final String KEY_USER_PRESENCE_TYPE = "user_precence_type";
	public static final String KEY_USER_PRESENCE_RESOURCE = "user_precense_resource";
	public static final String KEY_USER_PRESENCE_FREE_TEXT = "user_precense_free_text";
	public static final String KEY_USER_AVATAR = "user_avatar";
	public static final String KEY_USER_NAME = "user_name";
	
	/**
	 * Message-table columns; user_id and login_name are shared with the contacts table.
	 */
	public static final String KEY_MESSAGE_BODY = "message_body";
	public static final String KEY_FLAG_MESSAGE_RECEIVED = "flag_message_received";
	public static final String KEY_MESSAGE_DATE = "message_date";

	/**
	 * Null until open; mDb is the writable handle that every query and write uses.
	 */
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static String DATABASE_NAME = "sip_simple_database";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open of an existing file.
	 */
	private static int DATABASE_VERSION = 1;
	private static final String DATABASE_TABLE_CONTACTS = "contacts";
	private static final String DATABASE_TABLE_MESSAGES = "messages";

	/**
	 * user_id has no unique constraint, so repeated createContact calls for one user add separate
	 * rows; getContact then reads the first row the query yields.
	 */
	private static final String CONTACTS_DATABASE_CREATE =
		"create table " + DATABASE_TABLE_CONTACTS + " (_id integer primary key autoincrement, "
		+ "user_id text not null, " + "login_name text not null, " + "user_subscription_type text not null, "
		+ "user_precence_mode text, " + "user_precence_type text, " + "user_precense_resource text, "
		+ "user_precense_free_text text, " + "user_avatar text, " + "user_name text" + ");";

	/**
	 * message_date holds a long that is compared against System.currentTimeMillis values;
	 * flag_message_received holds 1 for received messages and 0 otherwise.
	 */
	private static final String MESSAGES_DATABASE_CREATE =
		"create table " + DATABASE_TABLE_MESSAGES + " (_id integer primary key autoincrement, " + "user_id text not null, "
		+ "login_name text not null, "
		+ "message_body text not null, " + "message_date integer not null,"
		+ " flag_message_received integer not null" + ");";

	/**
	 * Inner class so onUpgrade can reach mDb and the adapter's read and write methods.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CONTACTS_DATABASE_CREATE);
			db.execSQL(MESSAGES_DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The helper supplies db before getWritableDatabase returns, so mDb is pointed at it
			// here; the getters, createContact and createMessage below all go through mDb.
			mDb = db;
        	ArrayList<SipSimpleContactData> dataList = null;
        	// A failed read, for example when a table is missing, leaves the list null, and those
        	// rows are not restored.
        	try {
        		dataList = getAllContacts();
        	} catch(Exception e) {}
        	ArrayList<DBMessage> messagesList = null;
        	try {
        		messagesList = getAllMessages();
        	} catch (Exception e) {}
			
        	// The drops come after both reads, so the rows already held in memory survive the
        	// rebuild.
        	db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CONTACTS);
        	db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_MESSAGES );
			
			onCreate(db);
			
			// Restored rows are stamped with the login name current now. The contacts list holds
			// only the current login's rows, since getAllContacts filters on it, while messages of
			// all logins were read.
			if (dataList != null) {
	        	for (SipSimpleContactData data : dataList) {
	        		createContact(data);
	        	}
			}
			if (messagesList != null) {
				for (DBMessage message : messagesList) {
	        		createMessage(message.getUserId(), message.getMessage(), message.getArchivedTime(), message.isReceived());
	        	}
			}
		}
	}

	/**
	 * Builds the helper on the application context. getWritableDatabase creates or upgrades the
	 * file on first use and throws SQLException when the file cannot be opened. Returns this so
	 * the call can be chained after new.
	 */
	public SipSimpleDBAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(ClientCommonApplication.getInstance());
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes through the helper, which also closes mDb; open must run again before any further
	 * use.
	 */
	public void close() {
		mDbHelper.close();
	}

	/**
	 * Returns the new row id, or -1 when the insert fails. The avatar column is left null until
	 * updateContactAvatar fills it.
	 */
	public long createContact(SipSimpleContactData data) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_USER_ID, data.getUserId());
		initialValues.put(KEY_USER_NAME, data.getUserName());
		initialValues.put(KEY_USER_SUBSCRIPTION_TYPE, data.getSubscriptionType());
		initialValues.put(KEY_USER_PRESENCE_TYPE, data.getPresenceType());
		initialValues.put(KEY_USER_PRESENCE_MODE, data.getPresenceMode());
		initialValues.put(KEY_USER_PRESENCE_RESOURCE, data.getPresenceResource());
		initialValues.put(KEY_USER_PRESENCE_FREE_TEXT, data.getFreeText());
		initialValues.put(KEY_LOGIN_NAME, ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName());

		return mDb.insert(DATABASE_TABLE_CONTACTS, null, initialValues);
	}

	/**
	 * Removes every message with that user under the current login; the contact row is untouched.
	 */
	public void deleteMessages(String userId) {
		mDb.delete(DATABASE_TABLE_MESSAGES, KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?", new String[] {
				String.valueOf(userId),
				String.valueOf(ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName())});
	}
	
    /**
     * Removes that user's contact rows under the current login but leaves its messages, which
     * deleteMessages removes separately.
     */
    public void deleteContact(String userId) {
        mDb.delete(DATABASE_TABLE_CONTACTS, KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?", new String[] {
                String.valueOf(userId),
                String.valueOf(ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName())});
	}
	
	/**
	 * Writes only the four presence columns, leaving name, subscription type and avatar unchanged;
	 * a user id with no row changes nothing.
	 */
	public void updateContactPresence(SipSimplePresence presence) {
		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_USER_PRESENCE_TYPE, presence.getPresenceType());
		updateValues.put(KEY_USER_PRESENCE_MODE, presence.getPresenceMode());
		updateValues.put(KEY_USER_PRESENCE_RESOURCE, presence.getPresenceResource());
		updateValues.put(KEY_USER_PRESENCE_FREE_TEXT, presence.getFreeText());

		mDb.update(DATABASE_TABLE_CONTACTS, updateValues, KEY_USER_ID + "=?",
				new String[] {String.valueOf(presence.getUserId())});
	}
	
	/**
	 * The avatar string is stored as given; getAllContacts and getContact read it back into
	 * SipSimpleContactData.
	 */
	public void updateContactAvatar(String avatar, String userId) {
		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_USER_AVATAR, avatar);
		
		mDb.update(DATABASE_TABLE_CONTACTS, updateValues, KEY_USER_ID + "=?", new String[] {String.valueOf(userId)});
	}
	
	/**
	 * Only the subscription column changes, on every row with that user id.
	 */
	public void updateSubscribeType(String user_id, String subscribeType) {
		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_USER_SUBSCRIPTION_TYPE, subscribeType);
		
		mDb.update(DATABASE_TABLE_CONTACTS, updateValues, KEY_USER_ID + "=?", new String[] {String.valueOf(user_id)});
	}

	/**
	 * Reads the current login's contacts into a new list; an empty result gives an empty list, not
	 * null, and the cursor is closed before returning.
	 */
	public ArrayList<SipSimpleContactData> getAllContacts() {
		ArrayList<SipSimpleContactData> dataList = new ArrayList<SipSimpleContactData>();

		Cursor c = getAllContactsCursor();

		if (c.moveToFirst()) {
			// Column indexes are looked up once, before the loop, since they are the same for
			// every row.
			int keyUserId = c.getColumnIndex(KEY_USER_ID);
			int keyUserName = c.getColumnIndex(KEY_USER_NAME);
			int key_user_subscription_type = c.getColumnIndex(KEY_USER_SUBSCRIPTION_TYPE);
			int key_user_presence_type = c.getColumnIndex(KEY_USER_PRESENCE_TYPE);
			int key_user_presence_mode = c.getColumnIndex(KEY_USER_PRESENCE_MODE);
			int key_user_presence_resource = c.getColumnIndex(KEY_USER_PRESENCE_RESOURCE);
			int key_user_presence_free_text = c.getColumnIndex(KEY_USER_PRESENCE_FREE_TEXT);
			int key_user_avatar = c.getColumnIndex(KEY_USER_AVATAR);

			do {
				SipSimpleContactData data = new SipSimpleContactData();
				data.setUserId(c.getString(keyUserId));
				data.setUserName(c.getString(keyUserName));
				data.setSubscriptionType(c.getString(key_user_subscription_type));
				data.setPresenceType(c.getString(key_user_presence_type));
				data.setPresenceMode(c.getString(key_user_presence_mode));
				data.setPresenceResource(c.getString(key_user_presence_resource));
				data.setFreeText(c.getString(key_user_presence_free_text));
				data.setAvatar(c.getString(key_user_avatar));
				dataList.add(data);
			} while (c.moveToNext());
		}
		c.close();

		return dataList;
	}

	/**
	 * Returns null when the current login has no row for userId; when several rows match, only the
	 * first is read.
	 */
	public SipSimpleContactData getContact(String userId) {
		SipSimpleContactData data = null;

		Cursor c = getContactCursor(userId);

		if (c.moveToFirst()) {
			data = new SipSimpleContactData();
			int keyUserId = c.getColumnIndex(KEY_USER_ID);
			int keyUserName = c.getColumnIndex(KEY_USER_NAME);
			int key_user_subscription_type = c.getColumnIndex(KEY_USER_SUBSCRIPTION_TYPE);
			int key_user_presence_type = c.getColumnIndex(KEY_USER_PRESENCE_TYPE);
			int key_user_presence_mode = c.getColumnIndex(KEY_USER_PRESENCE_MODE);
			int key_user_presence_resource = c.getColumnIndex(KEY_USER_PRESENCE_RESOURCE);
			int key_user_presence_free_text = c.getColumnIndex(KEY_USER_PRESENCE_FREE_TEXT);
			int key_user_avatar = c.getColumnIndex(KEY_USER_AVATAR);

			data.setUserId(c.getString(keyUserId));
			data.setUserName(c.getString(keyUserName));
			data.setSubscriptionType(c.getString(key_user_subscription_type));
			data.setPresenceType(c.getString(key_user_presence_type));
			data.setPresenceMode(c.getString(key_user_presence_mode));
			data.setPresenceResource(c.getString(key_user_presence_resource));
			data.setFreeText(c.getString(key_user_presence_free_text));
			data.setAvatar(c.getString(key_user_avatar));
		}
		c.close();

		return data;
	}

	/**
	 * isReceived is stored as 1 or 0, and the readers turn it back into a boolean by comparing
	 * with 1. Returns the row id, or -1 on failure.
	 */
	public long createMessage(String userId, String messageBody, long messageDate, boolean isReceived) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_USER_ID, userId);
		initialValues.put(KEY_FLAG_MESSAGE_RECEIVED, isReceived ? 1 : 0);
		initialValues.put(KEY_MESSAGE_BODY, messageBody);
		initialValues.put(KEY_MESSAGE_DATE, messageDate);
		initialValues.put(KEY_LOGIN_NAME, ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName());

		return mDb.insert(DATABASE_TABLE_MESSAGES, null, initialValues);
	}
	/**
	 * Collects, sent and received alike, the rows the cursor below selects for this user under the
	 * current login; the messages table has no read-state column. An empty result gives an empty
	 * list.
	 */
	public ArrayList<DBMessage> getAllUnreadMessagesForUser(String userId) {
		ArrayList<DBMessage> dataList = new ArrayList<DBMessage>();

		Cursor c = getUnreadMessagesForUserCursor(userId);

		if (c.moveToFirst()) {
			int keyUserId = c.getColumnIndex(KEY_USER_ID);
			int key_flag_message_received = c.getColumnIndex(KEY_FLAG_MESSAGE_RECEIVED);
			int key_message_body = c.getColumnIndex(KEY_MESSAGE_BODY);
			int key_message_date = c.getColumnIndex(KEY_MESSAGE_DATE);

			do {
				DBMessage data = new DBMessage();
				data.setUserId(c.getString(keyUserId));
				data.setReceived(c.getLong(key_flag_message_received) == 1);
				data.setMessage(c.getString(key_message_body));
				data.setArchivedTime(c.getLong(key_message_date));

				dataList.add(data);
			} while (c.moveToNext());
		}
		c.close();
		return dataList;
	}

	/**
	 * Reads every message of every login, in no set order; within this class only onUpgrade uses
	 * it, to carry messages across a rebuild.
	 */
	private ArrayList<DBMessage> getAllMessages() {
		ArrayList<DBMessage> dataList = new ArrayList<DBMessage>();

		Cursor c = getAllMessagesCursor();

		if (c.moveToFirst()) {
			int keyUserId = c.getColumnIndex(KEY_USER_ID);
			int key_flag_message_received = c.getColumnIndex(KEY_FLAG_MESSAGE_RECEIVED);
			int key_message_body = c.getColumnIndex(KEY_MESSAGE_BODY);
			int key_message_date = c.getColumnIndex(KEY_MESSAGE_DATE);

			do {
				DBMessage data = new DBMessage();
				data.setUserId(c.getString(keyUserId));
				data.setReceived(c.getLong(key_flag_message_received) == 1);
				data.setMessage(c.getString(key_message_body));
				data.setArchivedTime(c.getLong(key_message_date));

				dataList.add(data);
			} while (c.moveToNext());
		}
		c.close();
		return dataList;
	}

	/**
	 * Selects only the current login's rows; the row id column is fetched but the loops that use
	 * this cursor never read it.
	 */
	private Cursor getAllContactsCursor() {
		return mDb.query(DATABASE_TABLE_CONTACTS, new String[] {
				KEY_ROWID,
				KEY_USER_ID,
				KEY_USER_NAME,
				KEY_USER_PRESENCE_TYPE,
				KEY_USER_PRESENCE_MODE,
				KEY_USER_SUBSCRIPTION_TYPE,
				KEY_USER_PRESENCE_RESOURCE,
				KEY_USER_PRESENCE_FREE_TEXT,
				KEY_USER_AVATAR
		},
		KEY_LOGIN_NAME + "=?",
		new String[] {String.valueOf(ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName())},
		null, null, null);
	}

	private Cursor getContactCursor(String userId) {
		return mDb.query(DATABASE_TABLE_CONTACTS, new String[] {
				KEY_ROWID,
				KEY_USER_ID,
				KEY_USER_NAME,
				KEY_USER_PRESENCE_TYPE,
				KEY_USER_PRESENCE_MODE,
				KEY_USER_SUBSCRIPTION_TYPE,
				KEY_USER_PRESENCE_RESOURCE,
				KEY_USER_PRESENCE_FREE_TEXT,
				KEY_USER_AVATAR
		},
		KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?", new String[] {
				String.valueOf(userId),
				String.valueOf(ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName())},
		null, null, null);
	}
	
    // Messages of the user stored since the start of the current day, oldest first.
    private Cursor getUnreadMessagesForUserCursor(final String userId) {
        final long currentTime = System.currentTimeMillis();
        
        Calendar calendar = Calendar.getInstance();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        // Time since midnight is counted from hours and minutes only: at 14:30 this is
        // (14*60+30)*60*1000 = 52 200 000 ms, and subtracting it from now gives the cutoff.
        long millisSinceToday = ((hours * 60 + minutes) * 60 * 1000);
        final long cursorTime = currentTime - (millisSinceToday);

        // Keeps only messages strictly later than the cutoff; user id, login and cutoff are bound
        // as arguments rather than spliced into the SQL.
        final String select = KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=? AND " + KEY_MESSAGE_DATE + ">?";
        final String[] selectArgs = new String[] {
                String.valueOf(userId),
                String.valueOf(ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName()),
                String.valueOf(cursorTime)};

        // Ascending date order hands the messages back oldest first.
        return mDb.query(DATABASE_TABLE_MESSAGES, new String[] {
                KEY_ROWID,
                KEY_USER_ID,
                KEY_FLAG_MESSAGE_RECEIVED,
                KEY_MESSAGE_BODY,
                KEY_MESSAGE_DATE}, select, selectArgs, null, null, KEY_MESSAGE_DATE + " ASC");
    }

	/**
	 * No selection and no order: all rows of all logins are returned.
	 */
	private Cursor getAllMessagesCursor() {
		return mDb.query(DATABASE_TABLE_MESSAGES, new String[] {
				KEY_ROWID,
				KEY_USER_ID,
				KEY_FLAG_MESSAGE_RECEIVED,
				KEY_MESSAGE_BODY,
				KEY_MESSAGE_DATE
		}, null, null, null, null, null);
	}
}
