package com.belrito.android.common.listener;

/**
 * Interface to be used with contact sending events.
 * 
 */
public interface ContactChooserListener {
	/**
	 * Callback method for the send contact event.
	 * 
	 * @param contactNumber
	 *            the chosen contact number
	 */
	void onContactNumberChosen(final String contactNumber);
}
