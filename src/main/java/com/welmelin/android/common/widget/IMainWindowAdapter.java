/*
 * A window adapter contract for the tabbed main window. It covers tab selection by int id or by
 * name, setup from an ActivityGroup, refresh and clear, hooks that start chats given a TabAdapter,
 * group chat creation, back key and move-to-back checks, orientation and language changes, and
 * access to the current tab adapter.
 */
package com.welmelin.android.common.widget;

import android.app.ActivityGroup;

import com.belrito.xmpp.android.core.contacts.Contact;
import com.welmelin.android.common.bo.ChatBean;
import com.welmelin.android.common.tab.TabAdapter;

import org.jivesoftware.smackx.muc.MultiUserChat;

public interface IMainWindowAdapter extends IWindowAdapter {

    /**
     * These are the four tab names in string form, matching the String tabName parameter of
     * onSwitchTab.
     */
    String TABNAME_CALLLOG = "calllog";
    String TABNAME_DIALPAD = "dialpad";
    String TABNAME_CONTACT = "contact";
    String TABNAME_CHAT = "chat";

    int getCurrentTab();

    void setCurrentTab(int tabId);

    String getCurrentTabName();

    void initView(ActivityGroup ag);

    void refresh();

    void refreshAll();

    void clear();

    void onCreateChat(TabAdapter tabAdapter, Contact contact);

    void onStartChat(TabAdapter tabAdapter, ChatBean chatBean);

    void onCreateSipSimpleChat(TabAdapter tabAdapter, Contact contact);

    void onSwitchTab(String tabName);

    void onGroupChatCreated(MultiUserChat room, String id);

    boolean onBeforeMoveTaskToBack();

    void changeViewOrientation(int newConfig);

    boolean onKeyBack();

    void onLanguageChanged();

    TabAdapter getCurrentTabAdapter();

}
