/*
 * Callbacks a tab uses to ask its host to create a chat or a SIP SIMPLE chat for a contact, switch
 * to a named tab, show a contact card or start a chat.
 */
package com.welmelin.android.common.tab;

import com.belrito.xmpp.android.core.contacts.Contact;
import com.welmelin.android.common.bo.ChatBean;

/**
 * Callback interface from the Tabs
 */
public interface OnTabFeedBackEventListener {
    public void onCreateChat(final TabAdapter tabAdapter, Contact contact);

    public void onCreateSipSimpleChat(final TabAdapter tabAdapter, Contact contact);

    public void onSwitchTab(final String tabName);

    public void onShowContactCard(TabAdapter tabAdapter, Contact contact);

    public void onStartChat(TabAdapter tabAdapter, ChatBean chatBean);

    public void onContactCardSelected();
}
