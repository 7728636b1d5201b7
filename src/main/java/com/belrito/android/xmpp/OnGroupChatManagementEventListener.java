/*
 * Callbacks run when a group chat room is created or when every room is left.
 */
package com.belrito.android.xmpp;

import org.jivesoftware.smackx.muc.MultiUserChat;

public interface OnGroupChatManagementEventListener {
    
    void onGroupChatCreated(MultiUserChat room, String fileUrl);
    
    void onLeaveAllGroupChatRooms();
}
