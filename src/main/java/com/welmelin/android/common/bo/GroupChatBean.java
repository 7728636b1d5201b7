/*
 * Models a multi-user chat room as a ChatBean of GROUP_CHAT type whose session id and initial
 * title are the room id or subject. It attaches a RoomPacketListener for room messages and
 * registers itself for the room's invitation-rejection, participant-status, subject and presence
 * callbacks, detaching them all in clearRoomInfo, leaveRoom or updateRoom. Join and leave events
 * update an occupant list, rebuild a comma-separated participant name string read by getRoomName,
 * store a system notice through XMPPConnector and notify MockMSRPChatManager. The chat list is
 * told of a change only when this room is not the chat currently open.
 */
package com.welmelin.android.common.bo;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.xmpp.RoomPacketListener;
import com.belrito.xmpp.android.core.IGroupChatListener;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.database.DBMessage;
import com.welmelin.android.common.chat.MockMSRPChatManager;

import java.util.ArrayList;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Class responsible for hold information about Message Session chat room.
 */
public class GroupChatBean extends ChatBean implements IGroupChatListener {
    /**
     * Sender id put on the join and leave notices this class builds and stores.
     */
    public static final String  SYSTEM_MESSAGES_USER_ID = "system_messages_user_id";

    /*
     * Generated serial number
     */
    private static final long   serialVersionUID        = 1L;

    /**
     * List of current room occupants
     */
    private ArrayList<String>   occupants               = new ArrayList<String>();

    /**
     * Null after clearRoomInfo or when built with the subject-only constructor; joined,
     * participantLeft, processPacket and isDifferentChat all read room.getRoom(), so they need it
     * set.
     */
    protected MultiUserChat     room;

    /**
     * Message incoming packet listener
     */
    private RoomPacketListener  messageListener;

    /**
     * Generated display names of occupants
     *
     */
    private String lastKnownParticipants;

    /**
     * Builds a bean with no room; no listeners are attached until updateRoom supplies one. A null
     * lastMessage leaves lastMessageTime null, which sorts the chat after dated ones.
     */
    public GroupChatBean(String subject, Date lastMessage) {
        this.type = GROUP_CHAT;
        this.title = subject; //set default chat name (temporary)
        this.sessionId = subject;
        if (lastMessage != null) {
            lastMessageTime = lastMessage;
        }
    }

    /**
     * @param room
     */
    public GroupChatBean(MultiUserChat room, String id) {
        this.type = GROUP_CHAT;
        this.room = room;
        this.title = id;
        this.sessionId = id;
        if (room != null) {
            // Always true here because the field starts null, so every bean built with a room gets
            // a fresh listener.
            if (messageListener == null) {
                messageListener = new RoomPacketListener(room);
            }
            // Removing before adding keeps the same listener from being registered twice on the
            // room.
            room.removeMessageListener(messageListener);
            room.addMessageListener(messageListener);
        }
    }

    /**
     * Completes the registration the constructor leaves out: the constructor attaches only the
     * message listener, while this also adds this bean for rejections, participant status, subject
     * updates and presence packets. Needs a non-null room.
     */
    public void initListeners() {
        room.removeMessageListener(messageListener);
        room.addMessageListener(messageListener);
        room.addInvitationRejectionListener(this);
        room.addParticipantStatusListener(this);
        room.addSubjectUpdatedListener(this);
        room.addParticipantListener(this);
    }

    @Override
    public boolean equals(Object o) {
        // Identity stays the session id alone, as in ChatBean.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("GroupChatBean{");
        builder.append("parent=");
        builder.append(super.toString());
        builder.append("}");
        return builder.toString();
    }

    public RoomPacketListener getMessageListener() {
        return messageListener;
    }

    /**
     * Moves this bean to a new room object: it detaches every listener from the old room (only
     * when both the old room and its listener exist), then attaches the given listener and this
     * bean to the new one. The occupant list restarts empty, though lastKnownParticipants keeps
     * its old text until the next join or leave. The new room must not be null.
     */
    public void updateRoom(MultiUserChat room, RoomPacketListener newListener) {
        this.occupants.clear();
        if (this.room != null && messageListener != null) {
            this.room.removeMessageListener(messageListener);
            this.room.removeInvitationRejectionListener(this);
            this.room.removeParticipantStatusListener(this);
            this.room.removeSubjectUpdatedListener(this);
            this.room.removeParticipantListener(this);
        }
        this.room = room;
        this.messageListener = newListener;
        room.removeMessageListener(newListener);
        room.addMessageListener(newListener);
        room.addInvitationRejectionListener(this);
        room.addParticipantStatusListener(this);
        room.addSubjectUpdatedListener(this);
        room.addParticipantListener(this);
    }

    /**
     * Clears room state
     */
    public void clearRoomInfo() {

        // Unlike leaveRoom, this never calls leave() on the room; it only detaches and drops the
        // references, so room-dependent calls need updateRoom afterwards.
        this.occupants.clear();
        if (room != null && messageListener != null) {
            room.removeMessageListener(messageListener);
            room.removeInvitationRejectionListener(this);
            room.removeParticipantStatusListener(this);
            room.removeSubjectUpdatedListener(this);
            room.removeParticipantListener(this);
        }
        room = null;
        messageListener = null;
    }

    /**
     * Detaches the listeners and leaves the room but keeps the room and listener references, so
     * getRoom still returns the room afterwards.
     */
    public void leaveRoom() {
        occupants.clear();
        if (room != null) {
            room.removeMessageListener(messageListener);
            room.removeInvitationRejectionListener(this);
            room.removeParticipantStatusListener(this);
            room.removeSubjectUpdatedListener(this);
            room.removeParticipantListener(this);
            room.leave();
        }
    }

    /**
     * Duplicates are ignored, so the participant name string lists each occupant once.
     */
    public void addOccupant(String occupant) {
        if (!isOccupant(occupant)) {
            occupants.add(occupant);
            upadteParticipantsInfo();
        }
    }

    /**
     * Rebuilds the names even when the occupant was not in the list.
     */
    public void removeOccupant(String occupant) {
        occupants.remove(occupant);
        upadteParticipantsInfo();
    }

    public boolean isOccupant(String occupant) {
        return occupants.contains(occupant);
    }

    public ArrayList<String> getOccupants() {
        return occupants;
    }

    public MultiUserChat getRoom() {
        return room;
    }

    @Override
    public void invitationDeclined(String invitee, String reason) {
        // Nothing
    }

    @Override
    public void processPacket(Packet packet) {
        // Departures are taken from presence packets: an unavailable presence from anyone other
        // than the room address itself is handled as a participant leaving. Available presences
        // are ignored here, since arrivals come through joined.
        if (packet instanceof Presence) {
            Presence presence = (Presence) packet;
            if (!presence.isAvailable() && !presence.getFrom().equals(room.getRoom())) {
                participantLeft(presence.getFrom());
            }
        }
    }

    @Override
    public void adminGranted(String arg0) {
        // Nothing
    }

    @Override
    public void adminRevoked(String arg0) {
        // Nothing
    }

    @Override
    public void banned(String arg0, String arg1, String arg2) {
        // Nothing
    }

    @Override
    public void joined(String participant) {
        Message m = new Message();
        String displayParticipant = participant;
        // remove possible room id
        if (displayParticipant.contains(room.getRoom())
                && !displayParticipant.equals(room.getRoom())) {
            // Keeps the text after the room address and one separator character, e.g. with room
            // "room@conf", "room@conf/alice" becomes "alice" (index 0 + 9 + 1 = 10); a participant
            // equal to the room address is kept whole.
            displayParticipant = displayParticipant.substring(displayParticipant.indexOf(room.getRoom())
                    + room.getRoom().length() + 1);
        }
        addOccupant(displayParticipant);
        // Records a system notice of the form "<name> <joined text>" through XMPPConnector, then
        // notifies the chat manager: the chat-list refresh fires only when this room is not the
        // one open, while the history notification always fires.
        ClientCommonApplication application = ClientCommonApplication.getInstance();
        m.setBody(displayParticipant + " " + application.getString(R.string.group_chat_joined));
        m.setFrom(SYSTEM_MESSAGES_USER_ID);
        DBMessage dbMessage = XMPPConnector.getInstance(application).createDBMessage(m, SYSTEM_MESSAGES_USER_ID,
                true, null);
        if (isDifferentChat()) {
            MockMSRPChatManager.getInstance().notifyChatChanged();
        }
        MockMSRPChatManager.getInstance().notifyChatHistoryChanged(this, dbMessage);
    }

    @Override
    public void left(String participant) {
        // processPacket reports this presence already, as it does a kick or a ban
    }

    /**
     * Mirrors joined: it strips the room address, removes the occupant, stores a left notice and
     * sends the same two notifications.
     */
    private void participantLeft(String participant) {
        Message m = new Message();
        String displayParticipant = participant;
        // remove possible room id
        if (displayParticipant.contains(room.getRoom())
                && !displayParticipant.equals(room.getRoom())) {
            displayParticipant = displayParticipant.substring(displayParticipant.indexOf(room.getRoom())
                    + room.getRoom().length() + 1);
        }
        removeOccupant(displayParticipant);
        ClientCommonApplication application = ClientCommonApplication.getInstance();
        m.setBody(displayParticipant + " " + application.getString(R.string.group_chat_left));
        m.setFrom(SYSTEM_MESSAGES_USER_ID);
        DBMessage dbMessage = XMPPConnector.getInstance(application).createDBMessage(m, SYSTEM_MESSAGES_USER_ID,
                true, null);
        if (isDifferentChat()) {
            MockMSRPChatManager.getInstance().notifyChatChanged();
        }
        MockMSRPChatManager.getInstance().notifyChatHistoryChanged(this, dbMessage);
    }

    @Override
    public void kicked(String arg0, String arg1, String arg2) {
        // Nothing
    }

    @Override
    public void membershipGranted(String arg0) {
        // Nothing
    }

    @Override
    public void membershipRevoked(String arg0) {
        // Nothing
    }

    @Override
    public void moderatorGranted(String arg0) {
        // Nothing
    }

    @Override
    public void moderatorRevoked(String arg0) {
        // Nothing
    }

    @Override
    public void nicknameChanged(String arg0, String arg1) {
        // Nothing
    }

    @Override
    public void ownershipGranted(String arg0) {
        // Nothing
    }

    @Override
    public void ownershipRevoked(String arg0) {
        // Nothing
    }

    @Override
    public void voiceGranted(String arg0) {
        // Nothing
    }

    @Override
    public void voiceRevoked(String arg0) {
        // Nothing
    }

    @Override
    public void subjectUpdated(String subject, String from) {
        // Nothing
    }

    /**
     * Returns the room name: the display names of the occupants,
     * or the default group chat title if there are none.
     *
     * @param context
     * @return
     */
    public String getRoomName(Context context) {
        return TextUtils.isEmpty(lastKnownParticipants)
                ? context.getString(R.string.group_chat_title)
                : lastKnownParticipants;
    }

    /**
     * Build the room title based on participants
     */
    private void upadteParticipantsInfo() {
        // Joins the occupants in list order, each shown by its contact display name when the
        // contact manager finds the uri, otherwise by the raw uri, e.g. [alice@x, bob@x] with only
        // alice known gives "Alice, bob@x". An empty list resets the text to null, so getRoomName
        // falls back to the default title.
        if (!occupants.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < occupants.size(); i++) {
                String occupantUri = occupants.get(i);
                String xmppUri = occupantUri;
                XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(
                        occupantUri);
                builder.append(contact != null ? contact.getDisplayName() : xmppUri);
                // The separator goes only between entries, never after the last one.
                if (i + 1 < occupants.size()) {
                    builder.append(", ");
                }
            }
            lastKnownParticipants = builder.toString();
        } else {
            lastKnownParticipants = null;
        }
    }

    /**
     * Check if this chat is different than the chat opened in detail
     * @return
     */
    public boolean isDifferentChat() {
        // True when no chat is open, the open chat is not a group chat or has no room, or its room
        // address differs from this one's. This bean's room must be set, since its address is read
        // in the last test.
        ChatBean chatBean = MockMSRPChatManager.getInstance().getCurrentChat();
        return chatBean == null || !(chatBean instanceof GroupChatBean)
                || ((GroupChatBean) chatBean).getRoom() == null
                || !room.getRoom().equals(((GroupChatBean) chatBean).getRoom().getRoom());
    }
}
