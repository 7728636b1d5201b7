/*
 * Callbacks for tabs that receive chat messages, start chats and close all group chat rooms.
 */
package com.welmelin.android.common.tab;

import com.welmelin.android.common.bo.ChatBean;

public interface TabChatable {
    public void onMessageReceived(ChatBean bean, String exchangeId);

    public void onStartChat(ChatBean bean);

    public void onCloseAllGroupChatRooms();


}
