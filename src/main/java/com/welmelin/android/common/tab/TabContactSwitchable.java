package com.welmelin.android.common.tab;

import com.belrito.xmpp.android.core.contacts.Contact;

/**
 * Callback interface to switch tabs with different contact information
 */
public interface TabContactSwitchable {

    /**
     * Shows the given contact's card in the implementing tab.
     */
    public void onShowContactCard(Contact contact);

}
