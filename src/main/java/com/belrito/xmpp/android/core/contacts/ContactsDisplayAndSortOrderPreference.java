package com.belrito.xmpp.android.core.contacts;

import android.content.Context;
import android.provider.Settings;

/**
 * An interface for retrieving user display/sort order preferences for the contact list
 */
public class ContactsDisplayAndSortOrderPreference {
	/**
	 * Sort by primary key
	 */
	public static final int SORT_ORDER_PRIMARY = 1;
	/**
	 * Sort by alternative key
	 */
	public static final int SORT_ORDER_ALTERNATIVE = 2;	
	/**
	 * Display using primary key first
	 */
	public static final int DISPLAY_ORDER_PRIMARY = 1;
	/**
	 * Display using alternative key first
	 */
	public static final int DISPLAY_ORDER_ALTERNATIVE = 2;	
	/**
	 * Primary sort key
	 */
	public static final String SORT_KEY_PRIMARY = "sort_key";
	/**
	 * Alternative sort key
	 */
	public static final String SORT_KEY_ALTERNATIVE = "sort_key_alt";
	/**
	 * Alternative display name key
	 */
	public static final String DISPLAY_NAME_ALTERNATIVE ="display_name_alt";	

	/**
	 * These keys live in Settings.System, so their values are device-wide and not private to this
	 * app.
	 */
	private static final String SORT_ORDER = "android.contacts.SORT_ORDER";
	private static final String DISPLAY_ORDER = "android.contacts.DISPLAY_ORDER";

	private Context ctx;

	/**
	 * Constructor
	 * @param clientContext for ContentResolver
	 */
	public ContactsDisplayAndSortOrderPreference(Context clientContext) {
		this.ctx = clientContext;
	}

	/**
	 * Gets sort order preference, values are either SORT_ORDER_PRIMARY or SORT_ORDER_ALTERNATIVE
	 * @return sort order preference
	 */
	public int getSortOrder() {
		// Falls back to SORT_ORDER_PRIMARY when the setting was never stored. Any stored value
		// other than 1 selects the alternative key in getContactsSortKey.
		int sortOrder = SORT_ORDER_PRIMARY;
		try {
			sortOrder = Settings.System.getInt(this.ctx.getContentResolver(),
					SORT_ORDER);
		} catch (Settings.SettingNotFoundException e) {
		}

		return sortOrder;
	}
	/**
	 * Gets primary sort key name or alternative sort key name
	 * @return primary sort key name or alternative sort key name
	 */
	public String getContactsSortKey(){
		return getSortOrder() == SORT_ORDER_PRIMARY?SORT_KEY_PRIMARY:SORT_KEY_ALTERNATIVE;
	}
	
	/**
	 * Save sort order to system settings
	 * @param sortOrder
	 */
	public void saveSortOrder(int sortOrder) {
		// Writes a device-wide setting, which needs the WRITE_SETTINGS permission. The value is
		// stored without checking it.
		Settings.System.putInt(this.ctx.getContentResolver(), SORT_ORDER,
				sortOrder);
	}

	/**
	 * Gets display order preference, values are either DISPLAY_ORDER_PRIMARY or DISPLAY_ORDER_ALTERNATIVE
	 * @return display order preference
	 */
	public int getDisplayOrder() {
		// The default is SORT_ORDER_PRIMARY, which has the same value (1) as
		// DISPLAY_ORDER_PRIMARY.
		int sortOrder = SORT_ORDER_PRIMARY;
		try {
			sortOrder = Settings.System.getInt(this.ctx.getContentResolver(),
					DISPLAY_ORDER);
		} catch (Settings.SettingNotFoundException e) {
		}

		return sortOrder;
	}

	/**
	 * Save display order to system settings
	 * @param displayOrder
	 */
	public void saveDisplayOrder(int displayOrder) {
		Settings.System.putInt(this.ctx.getContentResolver(), DISPLAY_ORDER,
				displayOrder);
	}

}
