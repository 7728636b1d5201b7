/*
 * Process-wide singleton built on the application context that joins three concerns. Settings come
 * from the default shared preferences as a UserConfiguration snapshot, which loadConfig replaces
 * and prepareConnection turns into a Smack connection. Every command method wraps its arguments in
 * an intent and starts XMPPCommunicationService, returning at once without a result. Roster,
 * vCard, message and room records go through a ChatDbAdapter that opens on first use and is
 * guarded by the instance lock, since every method that reaches it is synchronized.
 */
package com.belrito.xmpp.android.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belrito.xmpp.android.core.util.AppState;
import com.belrito.xmpp.android.core.util.ListenerHolder;
import com.belrito.xmpp.android.core.util.UserConfiguration;
import com.belrito.xmpp.android.database.ChatDbAdapter;
import com.belrito.xmpp.android.database.DBContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.AddressbookManager;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.belrito.xmpp.android.service.XMPPCommunicationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Front of the XMPP core. Holds the account settings, the connection state and the listeners;
 * commands go to XMPPCommunicationService as start intents; roster, vCards and chat history are
 * kept in the chat database.
 */
public class XMPPConnector {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static XMPPConnector instance;

    static {
        // Smack loads its startup classes, ServiceDiscoveryManager first, when SmackConfiguration
        // starts; started from ServiceDiscoveryManager instead, the managers that need it on
        // connect are registered before it.
        SmackConfiguration.getVersion();
    }

    /**
     * Always the application context, so the singleton does not keep an Activity alive.
     */
    private Context context;

    /**
     * Replaced as a whole by loadConfig; a reference taken earlier keeps the old values.
     */
    private UserConfiguration config;

    /**
     * Session state shared through getAppState, including the active chat list that getActiveChat
     * searches.
     */
    private AppState appState = new AppState();

    /**
     * Listener registry. The constructor registers one chat listener here, and getHolder exposes
     * the registry for more.
     */
    private ListenerHolder holder = new ListenerHolder();

    private AddressbookManager addressbookManager;

    /**
     * Null until the first db() call; after that it is opened once and never closed here.
     */
    private ChatDbAdapter db;

    private XMPPConnector(Context context) {
        this.context = context;
        addressbookManager = new AddressbookManager(context);
        // Settings are loaded during construction, so getConfig is never null once the instance
        // exists.
        loadConfig();
        // every chat of the session is remembered, so it is found again by its participant
        holder.addChatManagerListener(new ChatManagerListener() {
            @Override
            public void chatCreated(Chat chat, boolean createdLocally) {
                // Chats are recorded only when AppState already holds a list. Otherwise the chat
                // is not remembered, and getActiveChat cannot find it.
                if (appState.getActiveChats() != null) {
                    appState.addActiveChats(chat);
                }
            }
        });
    }

    /**
     * Synchronized so that two threads cannot build two instances. The context argument matters
     * only on the first call.
     */
    public static synchronized XMPPConnector getInstance(Context context) {
        if (instance == null) {
            instance = new XMPPConnector(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reads the preferences at call time; later preference changes are not seen until this runs
     * again.
     */
    public void loadConfig() {
        config = new UserConfiguration(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public UserConfiguration getConfig() {
        return config;
    }

    public AppState getAppState() {
        return appState;
    }

    public ListenerHolder getHolder() {
        return holder;
    }

    public AddressbookManager getAddressbookManager() {
        return addressbookManager;
    }

    /**
     * A new connection for the stored settings. The unique room name reply (XEP-0307) is parsed
     * into a UniqueIQ. The service adds its connection listener before connect(), which Smack
     * 3.2.1 refuses; this connection takes it.
     */
    public XMPPConnection prepareConnection() {
        // Registered on every call. Smack keeps one provider per element and namespace, so each
        // repeat replaces the earlier one.
        ProviderManager.getInstance().addIQProvider(UniqueIQ.ELEMENT_NAME, UniqueIQ.NAMESPACE, new UniqueIQ.Provider());
        // The reply timeout is a global Smack setting and affects every connection, not just the
        // one returned.
        SmackConfiguration.setPacketReplyTimeout(config.getTimeout());
        ConnectionConfiguration connectionConfig = new ConnectionConfiguration(config.getHost(), config.getPort(),
                config.getService());
        connectionConfig.setSASLAuthenticationEnabled(config.isSasl());
        // the service sends the first presence itself, once its listeners are registered
        connectionConfig.setSendPresence(false);
        // With SSL off, TLS is disabled; with it on, TLS is used when the server offers it but is
        // not required.
        connectionConfig.setSecurityMode(config.isSsl() ? ConnectionConfiguration.SecurityMode.enabled
                : ConnectionConfiguration.SecurityMode.disabled);
        return new XMPPConnection(connectionConfig) {
            @Override
            public void addConnectionListener(ConnectionListener connectionListener) {
                // Null and already-added listeners are skipped, so registering the same listener
                // twice still delivers each event once.
                if (connectionListener != null && !connectionListeners.contains(connectionListener)) {
                    connectionListeners.add(connectionListener);
                }
            }
        };
    }

    public String getCurrentUserStatusKey() {
        // Per-user key: for example, user u1 gives u1_key_status, so each account keeps its own
        // stored status.
        return config.getUser() + "_key_status";
    }

    public String getCurrentUserMessageKey() {
        return config.getUser() + "_key_message";
    }

    // commands to the service

    private Intent command(int command) {
        // Every command has this shape: the service class as target, the command code in
        // XMPP_COMMAND_EXTRA, then any command-specific extras.
        Intent intent = new Intent(context, XMPPCommunicationService.class);
        intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_EXTRA, command);
        return intent;
    }

    private void send(Intent intent) {
        // startService starts the service if needed and returns at once; nothing here learns
        // whether the command succeeded.
        context.startService(intent);
    }

    private void sendUserCommand(int command, String userId) {
        send(command(command).putExtra(XMPPCommunicationService.XMPP_COMMAND_USER_EXTRA, userId));
    }

    public void sendXmppStart() {
        // Reloads first, so the settings match the current preferences when the service starts.
        loadConfig();
        send(command(XMPPCommunicationService.XMPP_COMMAND_START));
    }

    public void sendXmppStop() {
        send(command(XMPPCommunicationService.XMPP_COMMAND_STOP));
    }

    /**
     * Sends the stored own presence (online when none is stored).
     */
    public void sendPresence() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the keys of the current config user; missing values fall back to status 100 and an
        // empty message.
        sendPresence(prefs.getInt(getCurrentUserStatusKey(), 100), prefs.getString(getCurrentUserMessageKey(), ""));
    }

    /**
     * @param status 0 offline, 3 away, 5 busy, 100 online
     */
    public void sendPresence(int status, String message) {
        // Status 0 sends unavailable presence with no mode, and the message argument is ignored.
        if (status == 0) {
            send(command(XMPPCommunicationService.XMPP_COMMAND_SEND_UNAVAILABLE_PRESENCE));
            return;
        }
        Presence.Mode mode = Presence.Mode.available;
        // Values other than 0, 3 and 5 map to available; for example, 7 is sent as available.
        if (status == 3) {
            mode = Presence.Mode.away;
        } else if (status == 5) {
            mode = Presence.Mode.dnd;
        }
        // Presence.Mode is an enum, so it travels as a Serializable extra.
        send(command(XMPPCommunicationService.XMPP_COMMAND_SEND_PRESENCE)
                .putExtra(XMPPCommunicationService.XMPP_COMMAND_MODE_EXTRA, mode)
                .putExtra(XMPPCommunicationService.XMPP_COMMAND_STATUS_EXTRA, message));
    }

    public void addContact(String uri, String name) {
        send(command(XMPPCommunicationService.XMPP_COMMAND_ADD_BUDDY)
                .putExtra(XMPPCommunicationService.XMPP_COMMAND_USER_EXTRA, uri)
                .putExtra(XMPPCommunicationService.XMPP_COMMAND_USER_NAME_EXTRA, name));
    }

    public synchronized void renameContact(String uri, String newName) {
        // The local name changes before the service acts, and nothing here undoes it if the server
        // update fails.
        db().renameContact(uri, newName);
        send(command(XMPPCommunicationService.XMPP_COMMAND_RENAME_BUDDY)
                .putExtra(XMPPCommunicationService.XMPP_COMMAND_USER_EXTRA, uri)
                .putExtra(XMPPCommunicationService.XMPP_COMMAND_USER_NAME_EXTRA, newName));
    }

    public void removeContact(String uri) {
        sendUserCommand(XMPPCommunicationService.XMPP_COMMAND_REMOVE_BUDDY, uri);
    }

    public void sendSubscribe(String uri) {
        sendUserCommand(XMPPCommunicationService.XMPP_COMMAND_SUBSCRIBE_TO_BUDDY, uri);
    }

    public void sendUnsubscribe(String uri) {
        sendUserCommand(XMPPCommunicationService.XMPP_COMMAND_UNSUBSCRIBE_TO_BUDDY, uri);
    }

    public void sendSubscribeAccepted(String uri) {
        // Answers a pending subscription request from uri: this method accepts it, and the method
        // below rejects it.
        sendUserCommand(XMPPCommunicationService.XMPP_COMMAND_REPLY_SUBSCRIBED_TO_BUDDY, uri);
    }

    public void sendSubscribeRejected(String uri) {
        sendUserCommand(XMPPCommunicationService.XMPP_COMMAND_REPLY_UNSUBSCRIBED_TO_BUDDY, uri);
    }

    public void sendDisplayedNotification(String from, DBMessage message) {
        // The packet id tells the service which message was displayed; message must not be null.
        send(command(XMPPCommunicationService.XMPP_COMMAND_SEND_DISPLAYED)
                .putExtra(XMPPCommunicationService.XMPP_COMMAND_USER_EXTRA, from)
                .putExtra(XMPPCommunicationService.XMPP_COMMAND_PACKAGE_ID_EXTRA, message.getPacketId()));
    }

    public void sendComposingNotification(String from) {
        sendUserCommand(XMPPCommunicationService.XMPP_COMMAND_SEND_COMPOSING, from);
    }

    public void sendCanceledNotification(String from) {
        sendUserCommand(XMPPCommunicationService.XMPP_COMMAND_SEND_CANCELED, from);
    }

    public void updateOwnSipUri(String sipUri) {
        // Each vCard update carries only one of the two extras, either the SIP URI or the avatar.
        send(command(XMPPCommunicationService.XMPP_COMMAND_UPDATE_VCARD)
                .putExtra(XMPPCommunicationService.XMPP_COMMAND_SIP_URI_EXTRA, sipUri));
    }

    /**
     * @param avatar the image, Base64 encoded
     */
    public void updateOwnAvatar(String avatar) {
        send(command(XMPPCommunicationService.XMPP_COMMAND_UPDATE_VCARD)
                .putExtra(XMPPCommunicationService.XMPP_COMMAND_AVATAR_URI_EXTRA, avatar));
    }

    /**
     * Without a room id the service first asks the server for a unique room name; a non-empty
     * participant is invited into the new room.
     */
    public void createGroupChat(String roomId, String participant) {
        // A null roomId or participant is still put as an extra, holding null.
        send(command(XMPPCommunicationService.XMPP_COMMAND_CREATE_GROUP_CHAT)
                .putExtra(XMPPCommunicationService.XMPP_COMMAND_ROOM_ID_EXTRA, roomId)
                .putExtra(XMPPCommunicationService.XMPP_COMMAND_ROOM_PARTICIPANT_EXTRA, participant));
    }

    public void joinGroupChat(String roomId) {
        send(command(XMPPCommunicationService.XMPP_COMMAND_JOIN_GROUP_CHAT)
                .putExtra(XMPPCommunicationService.XMPP_COMMAND_ROOM_ID_EXTRA, roomId));
    }

    public void declineGroupChat(String roomId, String inviter) {
        send(command(XMPPCommunicationService.XMPP_COMMAND_DECLINE_GROUP_CHAT)
                .putExtra(XMPPCommunicationService.XMPP_COMMAND_ROOM_ID_EXTRA, roomId)
                .putExtra(XMPPCommunicationService.XMPP_COMMAND_USER_EXTRA, inviter));
    }

    public void ping() {
        send(command(XMPPCommunicationService.XMPP_COMMAND_PING));
    }

    public Chat getActiveChat(String userId) {
        List<Chat> activeChats = appState.getActiveChats();
        if (activeChats != null) {
            for (Chat chat : activeChats) {
                // Compares bare JIDs, so userId must be bare: participant a@host/phone matches
                // a@host but not a@host/phone.
                if (StringUtils.parseBareAddress(chat.getParticipant()).equals(userId)) {
                    // The first match wins; the result is null when the list is missing or nothing
                    // matches.
                    return chat;
                }
            }
        }
        return null;
    }

    // address book in private storage

    public void editExtendedContact(ExtendedContact contact, Addressbook addressbook) {
        // Address book changes go straight to AddressbookManager on the calling thread, not
        // through the service.
        addressbookManager.editContact(contact, addressbook);
    }

    public void removeExtendedContact(ExtendedContact contact, Addressbook addressbook) {
        addressbookManager.removeContact(contact, addressbook);
    }

    public void editGroup(Group group, Addressbook addressbook) {
        addressbookManager.editGroup(group, addressbook);
    }

    // chat database

    private ChatDbAdapter db() {
        // The lazy open is guarded by the instance lock, because every caller of db() is
        // synchronized.
        if (db == null) {
            db = new ChatDbAdapter(context).open();
        }
        return db;
    }

    private static DBContact toDbContact(RosterEntry entry) {
        DBContact contact = new DBContact();
        contact.setUserId(entry.getUser());
        contact.setUserName(entry.getName());
        // Status and type may be null and are stored as null. Type is stored by its enum name, for
        // example both.
        contact.setStatus(entry.getStatus() == null ? null : entry.getStatus().toString());
        contact.setType(entry.getType() == null ? null : entry.getType().name());
        return contact;
    }

    /**
     * Stores every roster entry. Stored contacts the roster no longer holds are deleted and
     * returned.
     */
    public synchronized ArrayList<DBContact> saveRooster(Roster roster) {
        ArrayList<DBContact> removed = new ArrayList<DBContact>();
        // The first pass deletes stored contacts missing from the roster; the second pass saves
        // every roster entry. With stored {a, b} and roster {b, c}, a is deleted and returned,
        // while b and c are saved.
        for (DBContact contact : db().getAllContacts()) {
            if (roster.getEntry(contact.getUserId()) == null) {
                db().deleteContact(contact.getUserId());
                removed.add(contact);
            }
        }
        for (RosterEntry entry : roster.getEntries()) {
            db().saveContact(toDbContact(entry));
        }
        return removed;
    }

    public synchronized void addRosterEntries(ArrayList<RosterEntry> entries, Roster roster) {
        for (RosterEntry entry : entries) {
            // Null entries are skipped.
            if (entry != null) {
                db().saveContact(toDbContact(entry));
            }
        }
    }

    public synchronized void deleteEntries(Collection<String> users) {
        // An empty collection changes nothing.
        for (String user : users) {
            db().deleteContact(user);
        }
    }

    public synchronized void updateSubscribtionType(String user, RosterPacket.ItemType type) {
        // Stored as the enum name, matching toDbContact.
        db().updateSubscribeType(user, type.name());
    }

    public synchronized void updateVCard(String user, String sipUri, byte[] avatar) {
        // Writes the SIP URI and the avatar bytes for the user together.
        db().saveVCard(user, sipUri, avatar);
    }

    public synchronized ArrayList<DBContact> loadDbContacts() {
        return db().getAllContacts();
    }

    public synchronized DBContact getDbUser(String uri) {
        return db().getContact(uri);
    }

    public synchronized byte[] getAvatar(String uri) {
        return db().getAvatar(uri);
    }

    /**
     * A message record, not stored. Without a date it is stamped now.
     */
    public DBMessage createDBMessage(Message message, String userId, boolean received, Date date) {
        DBMessage dbMessage = new DBMessage();
        dbMessage.setUserId(userId);
        dbMessage.setReceived(received);
        // A message without a body gives null text.
        dbMessage.setMessage(message.getBody());
        dbMessage.setPacketId(message.getPacketID());
        // A null date gives System.currentTimeMillis(); a given date keeps its own milliseconds.
        dbMessage.setArchivedTime(date == null ? System.currentTimeMillis() : date.getTime());
        return dbMessage;
    }

    public synchronized DBMessage archiveMessage(Message message, String userId, boolean received) {
        // Direct chat messages are always stamped at archive time.
        DBMessage dbMessage = createDBMessage(message, userId, received, null);
        db().createMessage(dbMessage);
        return dbMessage;
    }

    public synchronized List<DBMessage> loadMessagesForChat(String userId) {
        return db().getAllUnreadMessagesForUser(userId);
    }

    public synchronized void clearHistory(String userId) {
        // Deletes the direct chat history for the user; room messages are handled by separate
        // methods.
        db().deleteMessages(userId);
    }

    public synchronized void archiveMessageForRoom(Message message, String userId, boolean received, String roomId,
            Date date) {
        // Room messages keep the passed date and fall back to now only when it is null, unlike
        // archiveMessage.
        db().createRoomMessage(createDBMessage(message, userId, received, date), roomId);
    }

    public synchronized ArrayList<DBMessage> getLocalRoomHistory(String roomId) {
        return db().getAllUnreadMessagesForRoom(roomId);
    }

    public synchronized void deleteMessagesForRoom(String roomId) {
        db().deleteRoomMessages(roomId);
    }

    public synchronized ArrayList<String> getArchivedRooms() {
        return db().getAllRooms();
    }

    public synchronized void addRoom(String roomId) {
        db().createRoom(roomId);
    }

    public synchronized void deleteRoom(String roomId) {
        // Removes only the room record; its messages are removed through deleteMessagesForRoom.
        db().deleteRoom(roomId);
    }
}
