/*
 * Callbacks a chat tab uses to show or hide a progress dialog and to switch to the list, chat,
 * contact card or group chat tab.
 */
package com.welmelin.android.common.tab;

import com.belrito.xmpp.android.core.contacts.Contact;
import com.welmelin.android.common.bo.ChatBean;

public interface OnSwitchChatTabEventListener {
    public void onShowProgressDialog();
    public void onHideProgressDialog();
    public void onSwitchListTab(Object sender);
    public void onSwitchChatTab(Object sender, ChatBean bean);
    public void onSwitchContactCardTab(Object sender, Contact contact, ChatBean bean);
    public void onSwitchGroupChatTab(Object sender, ChatBean bean);
}
