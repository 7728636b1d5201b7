/*
 * Handles incoming packets for one multi-user chat room. It drops everything except group-chat
 * messages from others, works out the sender, stores the message, and updates the room's chat
 * entry and notifications. The chat entry found by the room JID supplies the last-message time
 * used to drop older delayed messages, and it receives the new last message and time. System
 * messages from the room itself are stored and reported to history but are not archived and raise
 * no notification.
 */
package com.belrito.android.xmpp;

import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;

import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.database.DBMessage;
import com.welmelin.android.common.bo.GroupChatBean;
import com.welmelin.android.common.chat.MockMSRPChatManager;

import java.util.Date;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInformation;

public class RoomPacketListener implements PacketListener {

    private MultiUserChat room;

    public RoomPacketListener(MultiUserChat room) {
        this.room = room;
    }

    @Override
    public void processPacket(Packet packet) {
        if (!(packet instanceof Message)) {
            return;
        }
        Message m = (Message) packet;
        GroupChatBean chatbean = (GroupChatBean) MockMSRPChatManager.getInstance()
                .findChatByXmppUri(room.getRoom());
        
        Context context = ClientCommonApplication.getInstance();
        
        // Drops own echoes (the room JID with the own nickname), non-groupchat messages and
        // empty bodies.
        if (m.getFrom().equals(room.getRoom() + "/" + room.getNickname()) || m.getType() != Message.Type.groupchat ||
        		TextUtils.isEmpty(m.getBody())) {
            return;
        }

        // Exceptions while reading the delay are ignored, and processing continues with whatever
        // date was read before the failure.
        DelayInformation delay = null;
        Date date = null;
        try {
            delay = (DelayInformation) m.getExtension("jabber:x:delay");
            if (delay != null) {
                date = delay.getStamp();
                if (isOldMessage(delay, chatbean.getLastMessageTime())) {
                    return;
                }
            }
        } catch (Exception e) {
        }

        // The sender is the system user for messages from the bare room JID, and otherwise the
        // part after the room JID and slash. Example: room "r@c" and sender "r@c/alice" give 0 + 3
        // + 1 = 4, so the nickname is "alice".
        String fromContact;
        if (m.getFrom().equals(room.getRoom())) {
            fromContact = "system_messages_user_id";
        } else if (m.getFrom().contains(room.getRoom())) {
            fromContact = m.getFrom().substring(
                    m.getFrom().indexOf(room.getRoom()) + room.getRoom().length() + 1);
        } else {
            fromContact = m.getFrom();
        }
        
        DBMessage dbMessage = XMPPConnector.getInstance(context).createDBMessage(m, fromContact, true, date);
        
        // Only participant messages are archived and update the last message. Its time comes from
        // the stored message's archive time, not from the delay stamp.
        if (fromContact != "system_messages_user_id") {
            ClientCommonApplication.getInstance().getXmppManager()
                    .archiveMessageForRoom(m, fromContact, true, room.getRoom(), delay);
            chatbean.setLastMessage(m.getBody());
            chatbean.setLastMessageTime(new Date(dbMessage.getArchivedTime()));
            
            if (chatbean.isDifferentChat()) {
                MockMSRPChatManager.getInstance().notifyChatChanged();
                
                chatbean.setHaveNewMessage();
                
                PowerManager pm = (PowerManager) context
                        .getSystemService(Context.POWER_SERVICE);
                // The sound plays only when the screen is off or the app is in the background,
                // while the notification below is shown in either case.
                if (!pm.isScreenOn() || ClientCommonApplication.getInstance().isAppRunAtBackground()) {                
                	ClientCommonApplication.getInstance().getAppNotificationManager()
                            .playXMPPMessageSoundNotification();
                }

                ClientCommonApplication.getInstance().getAppNotificationManager()
                        .showXMPPMessageNotification(room.getRoom());
            }
        } else {
            if (chatbean.isDifferentChat()) {
                MockMSRPChatManager.getInstance().notifyChatChanged();
            }
        }
        
        MockMSRPChatManager.getInstance().notifyChatHistoryChanged(chatbean, dbMessage);
    }
    
    /**
     * A delayed message stamped strictly before the chat's last message time counts as already
     * seen. One with an equal stamp is still processed.
     */
    private boolean isOldMessage(DelayInformation delay, Date lastMessageTime) {
        return delay.getStamp().before(lastMessageTime);
    }

}
