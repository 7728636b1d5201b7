/*
 * Callbacks for contact list changes and for address book loads or resets.
 */
package com.welmelin.android.common.module;

public interface OnContactDataChangedEventListener {

	public void onContactDataChanged();
    public void onAddressBookLoaded();
}
