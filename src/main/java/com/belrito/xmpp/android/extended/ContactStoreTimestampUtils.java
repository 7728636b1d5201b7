package com.belrito.xmpp.android.extended;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belrito.android.utils.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Stores and compares per-account address book timestamps in the default shared preferences.
 * Values are GMT text in the ISO8601_TIME_FORMAT pattern, with no zone suffix.
 */
public class ContactStoreTimestampUtils {

	private final static String TAG = Log.getTagClient(ContactStoreTimestampUtils.class);

	private static final TimeZone GMT_TIMEZONE = TimeZone.getTimeZone("GMT");

	private static final String ISO8601_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * Key prefix of the preference holding the timestamp of the last downloaded address book.
	 */
	public static final String PRIVATE_STORAGE_TIMESTAMP = "private_storage_timestamp";

	/**
	 * Key prefix of the preference holding the timestamp of the last uploaded address book.
	 */
	public static final String LAST_UPLOAD_TIMESTAMP = "last_upload_timestamp";

	/**
	 * Used when nothing is stored yet, so any later valid timestamp counts as newer.
	 */
	public static final String EPOCH_TIMESTAMP = "1970-01-01T00:00:00";

	/**
	 * Compares a timestamp with the one stored for the last address book download.
	 * The key used is based on the account name.
	 * 
	 * @param ctx
	 *            - The application context.
	 * @param account
	 *            - The name of the account.
	 * @param downloadedTimestamp
	 *            - The timestamp to compare.
	 * @return - Whether the given timestamp is newer than the locally stored one.
	 */
	public static boolean isNewerDownload(Context ctx, String downloadedTimestamp,
			String account) {
		return isNewer(ctx, downloadedTimestamp, getDownloadKey(account));
	}

	/**
	 * Compares a timestamp with the one stored for the last address book upload.
	 * 
	 * @param ctx
	 *            - The application context.
	 * @param account
	 *            - The name/ID of the account.
	 * @param downloadedTimestamp
	 *            - The timestamp to compare.
	 * @return - Whether the given timestamp is newer than the locally stored one.
	 */
	public static boolean isNewerUpload(Context ctx, String downloadedTimestamp,
			String account) {
		return isNewer(ctx, downloadedTimestamp, getUploadKey(account));
	}

	/**
	 * Generates a timestamp from the current client time in GMT.
	 * 
	 * @param ctx
	 *            - The application context.
	 * @return - The current timestamp.
	 */
	public static String generateTimestamp(Context ctx) {
		// ISO 8601 time format
		DateFormat sdf = new SimpleDateFormat(ISO8601_TIME_FORMAT);
		// Without GMT the formatter would use the device zone, and timestamps written on different
		// devices would not compare.
		sdf.setTimeZone(GMT_TIMEZONE);
		String dateString = sdf.format(new Date());
		return dateString;
	}

	/**
	 * Sets the local timestamp preference for retrieved addressbook.
	 * 
	 * @param ctx
	 *            - The application context.
	 * @param timestamp
	 *            - The timestamp to store.
	 * @param account
	 *            - The name/ID of the account.
	 */
	public static void setTimestampPreference(Context ctx, String timestamp, String account) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String key = getDownloadKey(account);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, timestamp);
		editor.commit();
	}

	/**
	 * Sets the local timestamp preference for uploaded addressbook.
	 * 
	 * @param ctx
	 *            - The application context.
	 * @param timestamp
	 *            - The timestamp to store.
	 * @param account
	 *            - The name/ID of the account.
	 */
	public static void setUploadPreference(Context ctx, String timestamp, String account) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(getUploadKey(account), timestamp);
		editor.commit();
	}

	/**
	 * Compares a timestamp with the one stored under the given preference key.
	 * 
	 * @param ctx
	 *            - The application context.
	 * @param timestamp
	 *            - The timestamp to compare.
	 * @param preference
	 *            - The preference key of the stored timestamp.
	 * @return - Whether the given timestamp is newer than the stored one.
	 */
	private static boolean isNewer(Context ctx, String timestamp, String preference) {
		// SimpleDateFormat is not thread-safe, so a new one is built on each call.
		boolean wasDownloadSuccessful;

		// A null or empty timestamp is never newer.
		if (TextUtils.isEmpty(timestamp)) {
			wasDownloadSuccessful = false;
		} else {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			String localTimestamp = prefs.getString(preference, EPOCH_TIMESTAMP);

			// Generate the Date object from the timestamp and compare
			DateFormat sdf = new SimpleDateFormat(ISO8601_TIME_FORMAT);
			sdf.setTimeZone(GMT_TIMEZONE);

			try {
				// DateFormat.parse(String) may stop before the end of the text, so trailing
				// characters after the seconds are ignored rather than rejected.
				Date localDate = sdf.parse(localTimestamp);
				Date remoteDate = sdf.parse(timestamp);

				// Only a strictly later time counts; an equal timestamp is not newer.
				wasDownloadSuccessful = remoteDate.after(localDate);
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage(), e);
				// If either side fails to parse, the result is false.
				wasDownloadSuccessful = false;
			}
		}

		return wasDownloadSuccessful;
	}

	private static String getDownloadKey(String account) {
		// Example: account "a1" gives key "private_storage_timestamp_a1"; a null account gives
		// "private_storage_timestamp_null".
		return PRIVATE_STORAGE_TIMESTAMP + "_" + account;
	}

	private static String getUploadKey(String account) {
		return LAST_UPLOAD_TIMESTAMP + "_" + account;
	}
}
