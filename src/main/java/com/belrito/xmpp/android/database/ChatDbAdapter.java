/*
 * Stores one XMPP client's contacts, vCards, rooms and one-to-one and room messages in a local
 * SQLite database. Most rows are scoped to the currently configured login through the login_name
 * column, whose value is looked up from XMPPConnector on every call. Callers must call open()
 * before anything else, because every method goes through mDb, which open() sets. Contact and
 * vCard saves update first and insert only when no row matched. The message readers first purge
 * rows older than a seven-day cutoff, then query what is left, ordered by date.
 */
package com.belrito.xmpp.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.logger.Logger;

import java.util.ArrayList;
import java.util.Calendar;

public class ChatDbAdapter {

    /**
     * Every table has this autoincrement primary key, and the queries below project it, though no
     * reader here reads it back.
     */
    public static final String KEY_ROWID = "_id";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_NAME = "user_name";
    public static final String KEY_USER_STATUS = "user_status";
    public static final String KEY_USER_TYPE = "user_type";
    public static final String KEY_USER_AVATAR = "user_avatar";
    /**
     * Private, unlike the other column keys, so only this class reads or writes the SIP URI
     * column.
     */
    private static final String KEY_USER_SIP_URI = "user_sip_uri";
    public static final String KEY_ROOM_ID = "key_room_id";
    public static final String KEY_LOGIN_NAME = "login_name";
    /**
     * Stored as 1 for a received message and 0 otherwise, and read back as true only when the
     * value is exactly 1.
     */
    public static final String KEY_FLAG_MESSAGE_RECEIVED = "flag_message_received";
    public static final String KEY_MESSAGE_BODY = "message_body";
    public static final String KEY_MESSAGE_ID = "message_id";
    public static final String KEY_MESSAGE_DATE = "message_date";
    /**
     * Holds the delivery status that createMessage and createRoomMessage write, which
     * flagDelivered and flagRead overwrite with 1 or 2; the room query treats 0 as unread.
     */
    public static final String KEY_FLAG_MESSAGE_READ = "flag_message_read";

    private static final String DATABASE_TABLE_CONTACTS = "contacts";
    private static final String DATABASE_TABLE_MESSAGES = "messages";
    private static final String DATABASE_TABLE_ROOM_MESSAGES = "room_messages";
    private static final String DATABASE_TABLE_ROOMS = "rooms";
    private static final String DATABASE_TABLE_VCARDS = "vcards";

    private static String DATABASE_NAME = "chat_database";
    /**
     * Any change to this number makes DatabaseHelper.onUpgrade drop and recreate every table, so
     * all stored data is lost.
     */
    private static int DATABASE_VERSION = 5;

    /**
     * 7*24*60*60*1000 = 604,800,000, which still fits in an int (the limit is about 2.1 billion),
     * so the int multiplication does not overflow.
     */
    private final static int SEVEN_DAYS_IN_MILLIS = 7*24*60*60*1000;

    /**
     * Nothing in the schema makes (user_id, login_name) unique. Only saveContact's
     * update-then-insert keeps duplicates from appearing.
     */
    private static final String CONTACTS_DATABASE_CREATE =
            "create table contacts (_id integer primary key autoincrement, "
                    + "user_id text not null, login_name text not null, user_status text, user_type text, user_name text);";

    /**
     * message_date holds epoch milliseconds, since it is compared with cutoffs built from
     * System.currentTimeMillis().
     */
    private static final String MESSAGES_DATABASE_CREATE =
            "create table messages (_id integer primary key autoincrement, "
                    + "user_id text not null, login_name text not null, "
                    + "message_body text not null, "
                    + "message_id text, message_date integer not null, flag_message_received integer not null, flag_message_read integer not null);";

    private static final String ROOM_MESSAGES_DATABASE_CREATE =
            "create table room_messages (_id integer primary key autoincrement, key_room_id text not null, "
                    + "user_id text not null, login_name text not null, "
                    + "message_body text not null, "
                    + "message_id text, message_date integer not null, flag_message_received integer not null, flag_message_read integer not null);";

    /**
     * A room row only records that a login has a room JID; createRoom does not check for an
     * existing row, so repeated calls add repeated rows.
     */
    public static final String ROOM_DATABASE_CREATE =
            "create table rooms (_id integer primary key autoincrement, "
                    + "login_name text not null, "
                    + "key_room_id text not null);";

    /**
     * Unlike the other tables, vcards has no login_name column, so a vCard row is shared by every
     * login on the device. The avatar is written as a byte array, even though the column is
     * declared text.
     */
    private static final String VCARDS_DATABASE_CREATE =
            "create table vcards (_id integer primary key autoincrement, "
                    + "user_id text not null, "
                    + "user_avatar text, user_sip_uri text);";

    /**
     * Used both to build the database helper and to look up the XMPPConnector whose configured
     * user scopes most queries.
     */
    private Context mCtx = null;

    /**
     * Creates the schema on first open and rebuilds it on any version change.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(CONTACTS_DATABASE_CREATE);
            db.execSQL(MESSAGES_DATABASE_CREATE);
            db.execSQL(ROOM_DATABASE_CREATE);
            db.execSQL(ROOM_MESSAGES_DATABASE_CREATE);
            db.execSQL(VCARDS_DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.logTrace("com.belrito.xmpp.android.database", "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Drops every table, whatever oldVersion is, so no upgrade keeps any data.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CONTACTS);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_MESSAGES);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ROOMS);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ROOM_MESSAGES);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_VCARDS);
            // Recreates the empty schema with the same statements as a fresh install.
            onCreate(db);
        }
    }

    private DatabaseHelper mDbHelper;
    /**
     * Null until open() runs, so calling any data method first throws a NullPointerException.
     */
    private SQLiteDatabase mDb;

    public ChatDbAdapter(Context ctx) {
        this.mCtx = ctx;

    }

    /**
     * Each call builds a new helper and opens the database writable. It returns this so that
     * construction and opening can be chained.
     */
    public ChatDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the helper's database; open() must be called again before further use.
     */
    public void close() {
        mDbHelper.close();
    }

    /**
     * Returns the new row id, or -1 if the insert fails, as SQLiteDatabase.insert does.
     */
    public long createRoom(String roomJID) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ROOM_ID, roomJID);
        initialValues.put(KEY_LOGIN_NAME, XMPPConnector.getInstance(mCtx).getConfig()
                .getUser());
        return mDb.insert(DATABASE_TABLE_ROOMS, null, initialValues);
    }

    /**
     * Removes only the room row for the current login. Its messages stay until deleteRoomMessages
     * is called.
     */
    public void deleteRoom(String roomJID) {
        mDb.delete(
                DATABASE_TABLE_ROOMS,
                KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?",
                new String[]{String.valueOf(roomJID),
                        String.valueOf(XMPPConnector.getInstance(mCtx).getConfig().getUser())});
    }

    /**
     * Same mapping as createMessage, plus the room JID. The returned value is the row id, or -1 on
     * failure.
     */
    public long createRoomMessage(DBMessage message, String roomJid) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ROOM_ID, roomJid);
        initialValues.put(KEY_USER_ID, message.getUserId());
        initialValues.put(KEY_FLAG_MESSAGE_RECEIVED, message.isReceived() ? 1
                : 0);
        initialValues.put(KEY_MESSAGE_BODY, message.getMessage());
        initialValues.put(KEY_MESSAGE_ID, message.getPacketId());
        initialValues.put(KEY_MESSAGE_DATE, message.getArchivedTime());
        initialValues.put(KEY_FLAG_MESSAGE_READ, message.getDeliveryStatus());
        initialValues.put(KEY_LOGIN_NAME, XMPPConnector.getInstance(mCtx).getConfig()
                .getUser());
        return mDb.insert(DATABASE_TABLE_ROOM_MESSAGES, null, initialValues);
    }

    public void deleteRoomMessages(String roomJID) {
        mDb.delete(
                DATABASE_TABLE_ROOM_MESSAGES,
                KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?",
                new String[]{String.valueOf(roomJID),
                        String.valueOf(XMPPConnector.getInstance(mCtx).getConfig().getUser())});
    }

    /**
     * Called by getAllUnreadMessagesForRoom, so reading a room also removes its messages dated
     * before the seven-day cutoff.
     */
    private void deleteOldRoomMessages(String roomJID) {
        mDb.delete(
                DATABASE_TABLE_ROOM_MESSAGES,
                KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?" +
                        " AND " + KEY_MESSAGE_DATE + "<?",
                new String[]{String.valueOf(roomJID),
                        String.valueOf(XMPPConnector.getInstance(mCtx).getConfig().getUser()),
                        String.valueOf(getOlderThanSevenDaysFilter())});
    }

    /**
     * An upsert keyed on user_id plus the current login. It tries an update first and inserts only
     * when nothing matched.
     */
    public void saveContact(DBContact contact) {

        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_USER_NAME, contact.getUserName());
        updateValues.put(KEY_USER_STATUS, contact.getStatus());
        updateValues.put(KEY_USER_TYPE, contact.getType());
        // Rewrites login_name with the same value the WHERE clause matches, so the update never
        // moves a row to another login.
        updateValues.put(KEY_LOGIN_NAME, XMPPConnector.getInstance(mCtx).getConfig().getUser());

        int updatedRows = mDb.update(DATABASE_TABLE_CONTACTS, updateValues,
                KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?",
                new String[]{String.valueOf(contact.getUserId()),
                        String.valueOf(XMPPConnector.getInstance(mCtx).getConfig().getUser())}
                );
        // An update that matches no row returns 0, so the first save of a contact falls through to
        // the insert.
        if (updatedRows <= 0) {
            createContact(contact);
        }
    }

    /**
     * An upsert keyed on user_id alone. Because vcards has no login column, every login sees the
     * same vCard for a user.
     */
    public void saveVCard(String userId, String sipUri, byte[] avatarBytes) {
        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_USER_AVATAR, avatarBytes);
        updateValues.put(KEY_USER_SIP_URI, sipUri);


        int updatedRows = mDb.update(DATABASE_TABLE_VCARDS, updateValues,
                KEY_USER_ID + "=?",
                new String[]{String.valueOf(userId)}
        );
        if (updatedRows <= 0) {
            createVCard(userId, sipUri, avatarBytes);
        }
    }

    /**
     * Returns the new row id or -1. saveContact ignores it.
     */
    private long createContact(DBContact contact) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_USER_ID, contact.getUserId());
        initialValues.put(KEY_USER_NAME, contact.getUserName());
        initialValues.put(KEY_USER_STATUS, contact.getStatus());
        initialValues.put(KEY_USER_TYPE, contact.getType());
        initialValues.put(KEY_LOGIN_NAME, XMPPConnector.getInstance(mCtx).getConfig().getUser());

        return mDb.insert(DATABASE_TABLE_CONTACTS, null, initialValues);
    }

    private void createVCard(String userId, String sipUri, byte[] avatarBytes) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_USER_ID, userId);
        initialValues.put(KEY_USER_AVATAR, avatarBytes);
        initialValues.put(KEY_USER_SIP_URI, sipUri);

        mDb.insert(DATABASE_TABLE_VCARDS, null, initialValues);
    }

    /**
     * Deletes every one-to-one message with this user for the current login, whatever its date or
     * status.
     */
    public void deleteMessages(String userId) {
        mDb.delete(
                DATABASE_TABLE_MESSAGES,
                KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?",
                new String[]{String.valueOf(userId),
                        String.valueOf(XMPPConnector.getInstance(mCtx).getConfig().getUser())});
    }

    /**
     * Example: with a cutoff of seven days before today's midnight, a message from eight days ago
     * is removed and one from six days ago stays.
     */
    private void deleteOldMessages(String userId) {
        mDb.delete(
                DATABASE_TABLE_MESSAGES,
                KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?" +
                " AND " + KEY_MESSAGE_DATE + "<?",
                new String[]{String.valueOf(userId),
                        String.valueOf(XMPPConnector.getInstance(mCtx).getConfig().getUser()),
                        String.valueOf(getOlderThanSevenDaysFilter())});
    }

    /**
     * Removes only the contacts row. That user's messages and vCard are left in their own tables.
     */
    public void deleteContact(String userId) {
        mDb.delete(
                DATABASE_TABLE_CONTACTS,
                KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?",
                new String[]{String.valueOf(userId),
                        String.valueOf(XMPPConnector.getInstance(mCtx).getConfig().getUser())});
    }

    /**
     * Matches on user_id alone, so the contact rows of every login with that user_id are changed,
     * not just the current login's.
     */
    public void updateSubscribeType(String userId, String subscribeType) {
        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_USER_TYPE, subscribeType);

        mDb.update(DATABASE_TABLE_CONTACTS, updateValues, KEY_USER_ID + "=?", new String[]{String.valueOf(userId)}
        );
    }

    /**
     * Like updateSubscribeType, this renames the matching contact under every login.
     */
    public void renameContact(String userId, String userName) {
        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_USER_NAME, userName);

        mDb.update(DATABASE_TABLE_CONTACTS, updateValues, KEY_USER_ID + "=?", new String[]{String.valueOf(userId)}
        );
    }

    public ArrayList<String> getAllRooms() {

        ArrayList<String> rooms = new ArrayList<String>();
        Cursor c = getAllRoomsCursor();
        // moveToFirst returns false on an empty cursor, so no rooms gives an empty list instead of
        // an error.
        if (c.moveToFirst()) {
            do {
                String room = c.getString(c
                        .getColumnIndex(ChatDbAdapter.KEY_ROOM_ID));
                rooms.add(room);
            } while (c.moveToNext());
        }
        c.close();
        return rooms;
    }

    /**
     * Returns the current login's contacts in the order the query yields them, each with its SIP
     * URI filled in from vcards where a row exists.
     */
    public ArrayList<DBContact> getAllContacts() {

        ArrayList<DBContact> contacts = new ArrayList<DBContact>();
        Cursor c = getAllContactsCursor();
        if (c.moveToFirst()) {
            do {
                DBContact contact = new DBContact();
                contact.setUserId(c.getString(c.getColumnIndex(ChatDbAdapter.KEY_USER_ID)));
                contact.setUserName(c.getString(c.getColumnIndex(ChatDbAdapter.KEY_USER_NAME)));
                contact.setStatus(c.getString(c.getColumnIndex(ChatDbAdapter.KEY_USER_STATUS)));
                contact.setType(c.getString(c.getColumnIndex(ChatDbAdapter.KEY_USER_TYPE)));
                // Runs one extra vCard query per contact, so the cost grows with the size of the
                // contact list.
                loadVCardInfo(contact);
                contacts.add(contact);
            } while (c.moveToNext());
        }
        c.close();
        return contacts;
    }

    /**
     * Copies only the SIP URI. Avatars are fetched separately through getAvatar, so contact lists
     * do not load the blobs.
     */
    private void loadVCardInfo(DBContact contact) {
        Cursor c = getVCardCursor(contact.getUserId());
        if (c.moveToFirst()) {
            contact.setSipUri(c.getString(c.getColumnIndex(ChatDbAdapter.KEY_USER_SIP_URI)));
        }
        c.close();
    }

    /**
     * Returns null when the user has no vCard row, or when the stored avatar is null.
     */
    public byte[] getAvatar(String userId) {
        Cursor c = getVCardCursor(userId);
        byte[] avatarBytes = null;
        if (c != null) {
            if (c.moveToFirst()) {
                avatarBytes = c.getBlob(c.getColumnIndex(ChatDbAdapter.KEY_USER_AVATAR));

            }
            c.close();
        }
        return avatarBytes;
    }

    /**
     * Filters on user_id only, not login. If several logins hold that contact, the first row the
     * cursor returns is used. The result is null when none exists.
     */
    public DBContact getContact(String userId) {

         DBContact contact = null;
         Cursor c = getContactCursor(userId);
         if (c.moveToFirst()) {
             contact = new DBContact();
             contact.setUserId(c.getString(c.getColumnIndex(ChatDbAdapter.KEY_USER_ID)));
             contact.setUserName(c.getString(c.getColumnIndex(ChatDbAdapter.KEY_USER_NAME)));
             contact.setStatus(c.getString(c.getColumnIndex(ChatDbAdapter.KEY_USER_STATUS)));
             contact.setType(c.getString(c.getColumnIndex(ChatDbAdapter.KEY_USER_TYPE)));
         }
         c.close();
         return contact;
    }

    /**
     * The message's delivery status is stored in flag_message_read. The row is scoped to the
     * current login.
     */
    public long createMessage(DBMessage message) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_USER_ID, message.getUserId());
        initialValues.put(KEY_FLAG_MESSAGE_RECEIVED, message.isReceived() ? 1
                : 0);
        initialValues.put(KEY_MESSAGE_BODY, message.getMessage());
        initialValues.put(KEY_MESSAGE_ID, message.getPacketId());
        initialValues.put(KEY_MESSAGE_DATE, message.getArchivedTime());
        initialValues.put(KEY_FLAG_MESSAGE_READ, message.getDeliveryStatus());
        initialValues.put(KEY_LOGIN_NAME, XMPPConnector.getInstance(mCtx).getConfig()
                .getUser());
        return mDb.insert(DATABASE_TABLE_MESSAGES, null, initialValues);
    }

    // delivery status: 1 = delivered, 2 = read
    public void flagDelivered(String messageId) {
        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_FLAG_MESSAGE_READ, 1);
        // Matches on message_id alone and touches only the messages table, so room messages are
        // never flagged here. The logged count shows how many rows changed, which is 0 for an
        // unknown id.
        int size = mDb.update(DATABASE_TABLE_MESSAGES, updateValues,
                KEY_MESSAGE_ID + "=?", new String[]{String.valueOf(messageId)});
        Logger.logTrace("com.belrito.xmpp.android.database", "flagged as delivered: " + size);
    }

    public void flagRead(String messageId) {
        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_FLAG_MESSAGE_READ, 2);
        // Same update as flagDelivered, with status 2, and the same message_id-only match across
        // logins.
        int size = mDb.update(DATABASE_TABLE_MESSAGES, updateValues,
                KEY_MESSAGE_ID + "=?", new String[]{String.valueOf(messageId)});
        Logger.logTrace("com.belrito.xmpp.android.database", "flagged as read: " + size);
    }

    public ArrayList<DBMessage> getAllUnreadMessagesForRoom(String roomId) {

        ArrayList<DBMessage> messages = new ArrayList<DBMessage>();
        // The purge runs before the query, so the returned list never includes messages older than
        // the cutoff.
        deleteOldRoomMessages(roomId);
        Cursor c = getMessagesForRoomCursor(roomId);
        if (c.moveToFirst()) {
            do {
                DBMessage message = new DBMessage();
                message.setUserId(c.getString(c.getColumnIndex(ChatDbAdapter.KEY_USER_ID)));
                // Any stored value other than 1 reads back as not received.
                message.setReceived(c.getLong(
                        c.getColumnIndex(ChatDbAdapter.KEY_FLAG_MESSAGE_RECEIVED)) == 1);
                message.setMessage(c.getString(
                        c.getColumnIndex(ChatDbAdapter.KEY_MESSAGE_BODY)));
                message.setPacketId(c.getString(
                        c.getColumnIndex(ChatDbAdapter.KEY_MESSAGE_ID)));
                message.setArchivedTime(c.getLong(
                        c.getColumnIndex(ChatDbAdapter.KEY_MESSAGE_DATE)));
                message.setDeliveryStatus(c.getInt(
                        c.getColumnIndex(ChatDbAdapter.KEY_FLAG_MESSAGE_READ)));
                Logger.logTrace("com.belrito.xmpp.android.database", "ArchivedTime: " + message.getArchivedTime() + "; isRead=" + message.getDeliveryStatus());
                messages.add(message);
            } while (c.moveToNext());
        }
        c.close();
        return messages;
    }

    /**
     * The cursor has no read-status condition, so this returns every message with the user that
     * survives the purge, read or not, oldest first.
     */
    public ArrayList<DBMessage> getAllUnreadMessagesForUser(String userId) {

        ArrayList<DBMessage> messages = new ArrayList<DBMessage>();
        // Deletes this user's messages dated before the seven-day cutoff, for the current login
        // only.
        deleteOldMessages(userId);
        Cursor c = getMessagesForUserCursor(userId);
        if (c.moveToFirst()) {
            do {
                DBMessage message = new DBMessage();
                message.setUserId(c.getString(c.getColumnIndex(ChatDbAdapter.KEY_USER_ID)));
                message.setReceived(c.getLong(
                        c.getColumnIndex(ChatDbAdapter.KEY_FLAG_MESSAGE_RECEIVED)) == 1);
                message.setMessage(c.getString(
                        c.getColumnIndex(ChatDbAdapter.KEY_MESSAGE_BODY)));
                message.setPacketId(c.getString(
                        c.getColumnIndex(ChatDbAdapter.KEY_MESSAGE_ID)));
                message.setArchivedTime(c.getLong(
                        c.getColumnIndex(ChatDbAdapter.KEY_MESSAGE_DATE)));
                message.setDeliveryStatus(c.getInt(
                        c.getColumnIndex(ChatDbAdapter.KEY_FLAG_MESSAGE_READ)));
                Logger.logTrace("com.belrito.xmpp.android.database", "ArchivedTime: " + message.getArchivedTime() + "; isRead=" + message.getDeliveryStatus());
                messages.add(message);
            } while (c.moveToNext());
        }
        c.close();
        return messages;
    }

    /**
     * Only rows of the current login. The projection carries every column that getAllContacts
     * reads.
     */
    private Cursor getAllContactsCursor() {
        return mDb.query(DATABASE_TABLE_CONTACTS, new String[]{KEY_ROWID, KEY_USER_ID,
                        KEY_USER_NAME, KEY_USER_TYPE, KEY_USER_STATUS}, KEY_LOGIN_NAME
                        + "=?", new String[]{String.valueOf(XMPPConnector.getInstance(mCtx).getConfig()
                .getUser())}, null, null, null);
    }

    private Cursor getAllRoomsCursor() {
        return mDb.query(DATABASE_TABLE_ROOMS, new String[]{KEY_ROWID, KEY_ROOM_ID},
                KEY_LOGIN_NAME + "=?", new String[]{String.valueOf(XMPPConnector.getInstance(mCtx).getConfig()
                        .getUser())}, null, null, null);
    }

    /**
     * Unlike getAllContactsCursor, this cursor is not limited to the current login.
     */
    private Cursor getContactCursor(String userId) {
        return mDb.query(DATABASE_TABLE_CONTACTS, new String[]{KEY_ROWID, KEY_USER_ID,
                        KEY_USER_NAME, KEY_USER_TYPE, KEY_USER_STATUS}, KEY_USER_ID
                        + "=?", new String[]{String.valueOf(userId)}, null, null, null);
    }

    /**
     * Projects both the avatar and the SIP URI, so one cursor serves both loadVCardInfo and
     * getAvatar.
     */
    private Cursor getVCardCursor(String userId) {
        return mDb.query(DATABASE_TABLE_VCARDS,
                new String[]{KEY_ROWID, KEY_USER_ID, KEY_USER_AVATAR, KEY_USER_SIP_URI},
                KEY_USER_ID + "=?",
                new String[]{String.valueOf(userId)},
                null, null, null);
    }

    private Cursor getMessagesForUserCursor(String userId) {
        // Both values are bound as arguments, so the user id and login are never spliced into the
        // SQL text.
        String filter = KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?";
        Logger.logTrace("com.belrito.xmpp.android.database", filter);
        return mDb.query(DATABASE_TABLE_MESSAGES,
                new String[]{
                        KEY_ROWID, KEY_USER_ID,
                        KEY_FLAG_MESSAGE_RECEIVED, KEY_MESSAGE_BODY,
                        KEY_MESSAGE_ID, KEY_MESSAGE_DATE, KEY_FLAG_MESSAGE_READ},
                filter,
                new String[]{String.valueOf(userId),
                        String.valueOf(XMPPConnector.getInstance(mCtx).getConfig().getUser())},
                null, null, KEY_MESSAGE_DATE + " ASC");
    }

    // start of today minus seven days
    private long getOlderThanSevenDaysFilter() {
        // Subtracts the elapsed hours and minutes of today from the current time to reach today's
        // start, then subtracts seven more days.
        long currTime = System.currentTimeMillis();
        Calendar today = Calendar.getInstance();
        int hoursFromBeginOfDay = today.get(Calendar.HOUR_OF_DAY);
        int minutesFromBeginningOfDay = today.get(Calendar.MINUTE);
        // Computed in int. The largest value, (23*60+59)*60*1000 = 86,340,000, still fits. Seconds
        // and milliseconds are not removed, so the result is up to 59.999 seconds past midnight.
        long millisFromBeginningOfDay = ((hoursFromBeginOfDay * 60) + minutesFromBeginningOfDay) * 60 * 1000;
        // Example: at 14:30:15, millisFromBeginningOfDay is 870*60,000 = 52,200,000, which lands
        // on 00:00:15 today. Subtracting 604,800,000 then gives 00:00:15 seven days earlier.
        long sevenDaysFilter = currTime - millisFromBeginningOfDay - (SEVEN_DAYS_IN_MILLIS);

        return sevenDaysFilter;
    }

    // unread room messages, or any from today
    private Cursor getMessagesForRoomCursor(String roomId) {
        long currTime = System.currentTimeMillis();
        Calendar today = Calendar.getInstance();
        int hoursFromBeginOfDay = today.get(Calendar.HOUR_OF_DAY);
        int minutesFromBeginningOfDay = today.get(Calendar.MINUTE);
        long millisFromBeginningOfDay = ((hoursFromBeginOfDay * 60) + minutesFromBeginningOfDay) * 60 * 1000;
        // The same start-of-today arithmetic as getOlderThanSevenDaysFilter, without the seven-day
        // offset. Any room message dated after it matches, whatever its status.
        long oneDayFilter = currTime - millisFromBeginningOfDay;

        // The OR is wrapped in parentheses so that the room and login conditions apply to both
        // branches, not just the first.
        String filter = KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?" +
                " AND (" + KEY_FLAG_MESSAGE_READ + "=\"0\" OR " + KEY_MESSAGE_DATE + ">?)";
        Logger.logTrace("com.belrito.xmpp.android.database", filter);
        // Results come back oldest first. Read messages from before today drop out here but stay
        // stored until the seven-day purge removes them.
        return mDb.query(DATABASE_TABLE_ROOM_MESSAGES,
                new String[]{
                        KEY_ROWID, KEY_USER_ID,
                        KEY_FLAG_MESSAGE_RECEIVED, KEY_MESSAGE_BODY,
                        KEY_MESSAGE_ID, KEY_MESSAGE_DATE, KEY_FLAG_MESSAGE_READ},
                filter,
                new String[]{String.valueOf(roomId),
                        String.valueOf(XMPPConnector.getInstance(mCtx).getConfig().getUser()),
                        String.valueOf(oneDayFilter)},
                null, null, KEY_MESSAGE_DATE + " ASC");
    }
}
