/*
 * Callback delivering directory search results alongside the search string that produced them.
 */
package com.belrito.android.common.contacts;

import java.util.ArrayList;

public interface DirectoryContactsSearchListener {
    public void onSearchCompleted(ArrayList<ContactInfo> contacts, String searchString);
}
