/*
 * An Android service that owns one Smack XMPP connection and runs it for the rest of the app.
 * Callers start it with an Intent whose int extra names a command; onStartCommand and onStart post
 * the extras to XMPPHandler, which runs START on a new thread and runs other commands only while
 * the connection is connected and authenticated. handleXmppStart connects, logs in, registers this
 * service as connection, roster, chat and subscription listener, and loads roster, vCards and the
 * group chat service in the background. Incoming events are relayed to listener lists kept by
 * XMPPConnector's holder, and progress is recorded as numeric codes in its AppState. STOP removes
 * the listeners, disconnects and stops the service.
 */
package com.belrito.xmpp.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belrito.xmpp.android.core.CoreEventsListener;
import com.belrito.xmpp.android.core.ExtendedVCard;
import com.belrito.xmpp.android.core.SubscribtionListener;
import com.belrito.xmpp.android.core.UniqueIQ;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.XMPPVCard;
import com.belrito.xmpp.android.core.util.AppState;
import com.belrito.xmpp.android.core.util.EventListener;
import com.belrito.xmpp.android.core.util.ImageScaleUtils;
import com.belrito.xmpp.android.core.util.UserConfiguration;
import com.belrito.xmpp.android.database.DBContact;
import com.belrito.xmpp.android.extended.ContactStoreDownloadThread;
import com.belrito.xmpp.android.extended.ContactStoreTimestampUtils;
import com.belrito.xmpp.android.extended.ContactStoreUploadThread;
import com.belrito.xmpp.android.logger.Logger;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.NodeInformationProvider;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.provider.MessageEventProvider;

public class XMPPCommunicationService extends Service implements ConnectionListener, RosterListener, ChatManagerListener, PacketListener, InvitationListener {
    /**
     * Command codes are carried in the int extra XMPP_COMMAND_EXTRA. onStartCommand forwards only
     * values above zero, and XMPPHandler switches on them, so each code must stay positive and
     * distinct from the others.
     */
    public static final int XMPP_COMMAND_START = 101;
    /**
     * Key of the int extra that holds the command code; a missing key reads as -1 in
     * onStartCommand and as 0 in the handler, and neither matches any command.
     */
    public static final String XMPP_COMMAND_EXTRA = "xmpp_command_extra";

    public static final int XMPP_COMMAND_SEND_DISPLAYED = 102;
    /**
     * Packet id handed to sendDisplayedNotification together with the user JID.
     */
    public static final String XMPP_COMMAND_PACKAGE_ID_EXTRA = "xmpp_command_package_id_extra";

    public static final int XMPP_COMMAND_SEND_PRESENCE = 103;
    /**
     * Status text put on the available presence sent by XMPP_COMMAND_SEND_PRESENCE.
     */
    public static final String XMPP_COMMAND_STATUS_EXTRA = "xmpp_command_status_extra";
    /**
     * Serializable extra that must hold a Presence.Mode, because the handler casts it without a
     * check.
     */
    public static final String XMPP_COMMAND_MODE_EXTRA = "xmpp_command_mode_extra";

    public static final int XMPP_COMMAND_REMOVE_BUDDY = 104;

    public static final int XMPP_COMMAND_ADD_BUDDY = 105;
    /**
     * Contact JID read by most commands: remove, add, rename, subscription replies, chat states
     * and declining an invitation.
     */
    public static final String XMPP_COMMAND_USER_EXTRA = "xmpp_command_user_extra";
    /**
     * Display name used by XMPP_COMMAND_ADD_BUDDY and XMPP_COMMAND_RENAME_BUDDY.
     */
    public static final String XMPP_COMMAND_USER_NAME_EXTRA = "xmpp_command_name_extra";

    public static final int XMPP_COMMAND_SUBSCRIBE_TO_BUDDY = 106;
    public static final int XMPP_COMMAND_UNSUBSCRIBE_TO_BUDDY = 107;
    public static final int XMPP_COMMAND_REPLY_SUBSCRIBED_TO_BUDDY = 108;
    public static final int XMPP_COMMAND_REPLY_UNSUBSCRIBED_TO_BUDDY = 109;
    public static final int XMPP_COMMAND_STOP = 110;
    public static final int XMPP_COMMAND_RENAME_BUDDY = 111;
    public static final int XMPP_COMMAND_UPDATE_VCARD = 112;
    /**
     * XMPP_COMMAND_UPDATE_VCARD uses this value only when the avatar extra is empty.
     */
    public static final String XMPP_COMMAND_SIP_URI_EXTRA = "xmpp_command_sip_uri_extra";
    /**
     * When this extra is non-empty, XMPP_COMMAND_UPDATE_VCARD updates the avatar and leaves the
     * SIP URI untouched.
     */
    public static final String XMPP_COMMAND_AVATAR_URI_EXTRA = "xmpp_command_avatar_uri_extra";
    public static final int XMPP_COMMAND_SEND_UNAVAILABLE_PRESENCE = 113;
    public static final int XMPP_COMMAND_SEND_COMPOSING = 114;
    public static final int XMPP_COMMAND_SEND_CANCELED = 115;

    public static final int XMPP_COMMAND_CREATE_GROUP_CHAT = 116;
    /**
     * Room address for create, decline and join. For XMPP_COMMAND_CREATE_GROUP_CHAT an empty value
     * makes the service first ask the group chat service for a unique room address.
     */
    public static final String XMPP_COMMAND_ROOM_ID_EXTRA = "xmpp_command_room_name_extra";
    /**
     * JID that is sent an invitation once a room has been created; no invitation is sent when it
     * is empty.
     */
    public static final String XMPP_COMMAND_ROOM_PARTICIPANT_EXTRA = "xmpp_command_room_participant_extra";
    public static final int XMPP_COMMAND_DECLINE_GROUP_CHAT = 117;
    public static final int XMPP_COMMAND_JOIN_GROUP_CHAT = 118;

    public static final int XMPP_COMMAND_GET_EXTENDED_STORAGE_TIMESTAMP = 119;
    /**
     * Reads the address book XML and timestamp extras and passes them to a
     * ContactStoreUploadThread.
     */
    public static final int XMPP_COMMAND_UPDATE_ADDRESSBOOK = 120;
    public static final int XMPP_COMMAND_CHECK_ADDRESSBOOK = 121;
    /**
     * Reads a string list of JIDs, and each JID is also used as that entry's display name.
     */
    public static final int XMPP_COMMAND_ADD_BUDDIES = 122;
    /**
     * Sends a ping IQ to the configured host; the reply is not waited for here.
     */
    public static final int XMPP_COMMAND_PING = 123;

    /**
     * ArrayList of JIDs read with getStringArrayList, so it must be put into the Intent as a
     * string array list.
     */
    public static final String XMPP_COMMAND_USER_LIST_EXTRA = "xmpp_command_user_list_extra";
    public static final String XMPP_COMMAND_ADDRESSBOOK_EXTRA = "xmpp_command_addressbook_extra";
    public static final String XMPP_COMMAND_TIMESTAMP_EXTRA = "xmpp_command_timestamp_extra";

    /**
     * Receives message event notifications and requests once registerListeners attaches it to
     * manager.
     */
    private EventListener listener;
    /**
     * Created in onCreate, which runs on the main thread, so every command is handled there one at
     * a time, in the order it was posted.
     */
    private XMPPHandler handler;
    /**
     * Stays null until the first START with a complete configuration, and is replaced whenever a
     * new connection has to be prepared.
     */
    private XMPPConnection con;
    /**
     * Created again on every successful login in registerListeners; the display and chat state
     * commands use it and only run while authenticated.
     */
    private MessageEventManager manager;

    /**
     * JIDs we sent a subscribe to and whose own subscribe request we expect. processPacket matches
     * them ignoring case, approves their subscribe automatically and removes one match at a time;
     * the same JID can be added more than once.
     */
    private ArrayList<String> subscribtionAwaiter = new ArrayList<String>();
    /**
     * Address of the group chat service found by initGroupChatRoom. It is the target of the unique
     * room IQ and the domain of generated room addresses, and stopService sets it back to null.
     */
    private String service;
    /**
     * Created once; each START removes it and adds it again, so at most one registration is kept.
     */
    private ConnectionCreationListener connectionCreationListener;

    /**
     * Maps the packet id of each unique room IQ to the participant to invite. The reply listener
     * removes the entry using the reply's packet id, which an IQ result shares with its request.
     */
    private HashMap<String,String> initialParrticipants=new HashMap<String,String>();

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "onCreate");
        // Must exist before any command arrives, since both start callbacks post to it.
        handler = new XMPPHandler();
        // Built here with the service as its context, and attached to the message event manager
        // after each login.
        listener = new EventListener(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The platform passes a null intent when it restarts a sticky service, so the code checks
        // for null first.
        if (intent != null) {
            Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "onStart");
            // The -1 default makes a missing command fail the positive check, so nothing is
            // posted.
            int xmppExtra = intent.getIntExtra(XMPP_COMMAND_EXTRA, -1);
            if (xmppExtra > 0) {
                Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "sending command");
                Message msg = new Message();
                // The whole extras bundle travels as the message data; the handler reads the
                // command from the bundle and ignores msg.what.
                msg.setData(intent.getExtras());
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is controlled only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int onStartCommand;
        if(intent!=null){
        	Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "onStartCommand");
        	int xmppExtra=intent.getIntExtra(XMPP_COMMAND_EXTRA, -1);
        	if(xmppExtra>0){
        		Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "sending command");
        		Message msg= new Message();
        		msg.setData(intent.getExtras());
        		handler.sendMessage(msg);
        		// Asks the platform to recreate the service after it is killed; the restart intent
        		// can be null, which both callbacks handle.
        		onStartCommand=Service.START_STICKY;
        	} else {
        		onStartCommand = super.onStartCommand(intent,flags,startId);
        	}
        } else {
            onStartCommand = super.onStartCommand(intent,flags,startId);
        }
        return onStartCommand;
    }

    private class XMPPHandler extends Handler {
        /**
         * Set by XMPP_COMMAND_STOP. After that every later message is dropped, including
         * XMPP_COMMAND_START.
         */
        private boolean hasFinished=false;
        @Override
        public void handleMessage(Message msg) {
            if(!hasFinished){
                Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "received command");
                Bundle data = msg.getData();
                // getInt returns 0 for a missing key, and 0 matches no case below.
                int xmppExtra = data.getInt(XMPP_COMMAND_EXTRA);
                if (xmppExtra == XMPP_COMMAND_START) {
                    Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_START");
                    // Connecting and logging in block on the network, so START runs on its own
                    // thread. handleXmppStart is synchronized, so a second START waits for the
                    // first to finish.
                    new Thread(){
                        @Override
                        public void run() {
                            handleXmppStart();
                        }
                    }.start();
                } 
                else if (con != null && con.isConnected() && con.isAuthenticated()) {
                    // All other commands need a connected and authenticated connection; otherwise
                    // only XMPP_COMMAND_STOP is acted on and the rest are dropped.
                    String userId = data.getString(XMPP_COMMAND_USER_EXTRA);

                    String userName = data.getString(XMPP_COMMAND_USER_NAME_EXTRA);
                    Roster roster = con.getRoster();
                    String roomId = data.getString(XMPP_COMMAND_ROOM_ID_EXTRA);
                    String roomParticipant = data.getString(XMPP_COMMAND_ROOM_PARTICIPANT_EXTRA);
                    // Final so that the XMPP_COMMAND_ADD_BUDDIES thread can read it; it is null
                    // when the extra is absent.
                    final List<String> userIdList = data.getStringArrayList(XMPP_COMMAND_USER_LIST_EXTRA);
                    switch (xmppExtra) {
                        case XMPP_COMMAND_SEND_DISPLAYED:
                            Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_SEND_DISPLAYED");
                            String packageId = data.getString(XMPP_COMMAND_PACKAGE_ID_EXTRA);
                            manager.sendDisplayedNotification(userId, packageId);
                            break;
                        case XMPP_COMMAND_SEND_PRESENCE:
                            Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_SEND_PRESENCE");
                            Presence available = new Presence(Presence.Type.available);
                            // A missing mode extra gives a null mode on the presence.
                            available.setMode((Presence.Mode) data.getSerializable(XMPP_COMMAND_MODE_EXTRA));
                            available.setStatus(data.getString(XMPP_COMMAND_STATUS_EXTRA));
                            con.sendPacket(available);
                            break;
                        case XMPP_COMMAND_REMOVE_BUDDY:
                            Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_REMOVE_BUDDY");
                            // Only JIDs already in the roster are removed; a removal that fails is
                            // logged and the command ends.
                            RosterEntry re = roster.getEntry(userId);
                            if (re != null) {
                                try {
                                    roster.removeEntry(re);
                                } catch (Exception e) {
                                    Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e);
                                }
                            }
                            break;
                        case XMPP_COMMAND_ADD_BUDDY:
                            Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_ADD_BUDDY");
                            try {
                                // Adds the entry with no groups; any failure is logged and not
                                // reported to callers.
                                roster.createEntry(userId, userName, new String[0]);
                            } catch (Exception e) {
                                Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e);
                            }
                            break;
                        case XMPP_COMMAND_SUBSCRIBE_TO_BUDDY:
                            Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_SUBSCRIBE_TO_BUDDY");
                            sendSubscribe(userId);
                            break;
                        case XMPP_COMMAND_UNSUBSCRIBE_TO_BUDDY:
                            Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_UNSUBSCRIBE_TO_BUDDY");
                            sendUnSubscribe(userId);
                            break;
                        case XMPP_COMMAND_REPLY_SUBSCRIBED_TO_BUDDY:
                            Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_REPLY_SUBSCRIBED_TO_BUDDY");
                            // Approve the contact's request first, then ask for theirs.
                            // sendSubscribe also records the JID as awaiting, unless the entry
                            // type is from.
                            replySubscribed(userId);
                            sendSubscribe(userId);
                            break;
                        case XMPP_COMMAND_REPLY_UNSUBSCRIBED_TO_BUDDY:
                            Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_REPLY_UNSUBSCRIBED_TO_BUDDY");
                            replyUnSubscribed(userId);
                            break;
                        case XMPP_COMMAND_STOP:
                            // Set before anything else so that messages queued behind STOP are
                            // ignored.
                            hasFinished=true;
                            Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_STOP");
                            
                            // With this listener removed, the disconnect in stopService does not
                            // reach connectionClosed, so listeners get onDisconnect rather than
                            // onConnectionLost.
                            con.removeConnectionListener(XMPPCommunicationService.this);
                            con.removePacketListener(XMPPCommunicationService.this);
                            con.getChatManager().removeChatListener(XMPPCommunicationService.this);
                            roster.removeRosterListener(XMPPCommunicationService.this);
                            
                            // Disconnecting sends a presence and closes the socket, so it runs off
                            // the main thread.
                            new Thread(){
                                @Override
                                public void run() {
                                    stopService();
                                }
                            }.start();
                            break;
                        case XMPP_COMMAND_RENAME_BUDDY:
                            Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_RENAME_BUDDY");
                            RosterEntry entry = roster.getEntry(userId);
                            if (entry != null) {
                                // Unknown JIDs are skipped without error.
                                entry.setName(userName);
                            }
                            break;
                        case XMPP_COMMAND_SEND_UNAVAILABLE_PRESENCE:
                            Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_SEND_UNAVAILABLE_PRESENCE");
                            Presence unavailable = new Presence(Presence.Type.unavailable);

                            con.sendPacket(unavailable);
                            break;
                        case XMPP_COMMAND_SEND_COMPOSING:
                            Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_SEND_COMPOSING");
                            // The packet id argument is an empty string.
                            manager.sendComposingNotification(userId, "");
                            break;
                        case XMPP_COMMAND_SEND_CANCELED:
                            Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_SEND_CANCELED");
                            manager.sendCancelledNotification(userId, "");
                            break;
                        case XMPP_COMMAND_UPDATE_VCARD:
                            Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_UPDATE_VCARD");
                            // Both values are final because the worker thread below reads them.
                            final String sipUri = data.getString(XMPP_COMMAND_SIP_URI_EXTRA);
                            final String avatar = data.getString(XMPP_COMMAND_AVATAR_URI_EXTRA);
                            new Thread(){
                                @Override
                                public void run() {
                                    // The avatar takes priority. When both extras are set, only
                                    // the avatar is saved by this command.
                                    if (TextUtils.isEmpty(avatar)) {
                                        updateSipUri(sipUri);
                                    } else {
                                        updateAvatar(avatar);
                                    }
                                }
                            }.start();
                            break;
                        case XMPP_COMMAND_CREATE_GROUP_CHAT:
                            
                            // With no room address, the server is first asked for a unique one;
                            // the room is created later, when the reply reaches the listener set
                            // up in registerListeners.
                            if (TextUtils.isEmpty(roomId)) {
                            	retrieveUniqueUri(roomParticipant);
                            } else {
                                createOrJoinGroupChat(roomId, roomParticipant);
                            }
                            break;
                        case XMPP_COMMAND_DECLINE_GROUP_CHAT:
                            // Sends a decline for roomId to the JID in the user extra, with the
                            // fixed reason text "Decline".
                            MultiUserChat.decline(con, roomId, userId, "Decline");
                            break;
                        case XMPP_COMMAND_JOIN_GROUP_CHAT:
                            // No participant is passed, so if joining fails and the room is
                            // created instead, nobody is invited.
                            createOrJoinGroupChat(roomId, null);
                            break;
                        case XMPP_COMMAND_UPDATE_ADDRESSBOOK:
                            String addressbookXml = data.getString(XMPP_COMMAND_ADDRESSBOOK_EXTRA);
                            String timestamp = data.getString(XMPP_COMMAND_TIMESTAMP_EXTRA);
                            // The upload runs on its own thread with the current configuration,
                            // the timestamp and the address book XML.
                            new ContactStoreUploadThread(XMPPCommunicationService.this, con, XMPPConnector.getInstance(XMPPCommunicationService.this).getConfig(), timestamp, addressbookXml).start();
                            break;
                        case XMPP_COMMAND_CHECK_ADDRESSBOOK:
                            try {
                                // The download is started with false, while the one after login
                                // uses true; errors thrown while building or starting it are
                                // ignored.
                                new ContactStoreDownloadThread(XMPPCommunicationService.this, con, XMPPConnector.getInstance(XMPPCommunicationService.this).getConfig(), false).start();
                            } catch (Exception e) {

                            }
                            break;
                        case XMPP_COMMAND_ADD_BUDDIES:
                            // Nothing happens when the list extra is missing.
                            if (roster != null && userIdList != null) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        for (String userId : userIdList) {

                                            try {
                                                // Each JID is its own display name. One failure is
                                                // logged and the loop goes on with the next JID.
                                                roster.createEntry(userId, userId, new String[0]);
                                            } catch (Exception e) {
                                                Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e);
                                            }
                                        }
                                    }
                                }.start();
                            }
                            break;
                        case XMPP_COMMAND_PING:
                            // Builds an IQ whose child is the XMPP ping element.
                            IQ iq = new IQ() {
                                @Override
                                public String getChildElementXML() {
                                    return "<ping xmlns=\"urn:xmpp:ping\"/>";
                                }
                            };
                            UserConfiguration conf = XMPPConnector.getInstance(XMPPCommunicationService.this).getConfig();
                            // Addressed from the configured own JID to the configured host, as a
                            // GET request.
                            iq.setFrom(conf.getOwnJid());
                            iq.setTo(conf.getHost());
                            iq.setType(IQ.Type.GET);
                            con.sendPacket(iq);
                            break;
                        // Codes with no case here, including START, which was handled above, do
                        // nothing.
                        default:
                            break;
                    }
                }
                else if (xmppExtra == XMPP_COMMAND_STOP) {
                    // Here the connection may be null or not logged in, so only the connection and
                    // packet listeners are removed, and only if a connection exists; the service
                    // is still stopped.
                    hasFinished=true;
                    Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_STOP");
                    if (con != null) {
                        con.removeConnectionListener(XMPPCommunicationService.this);
                        con.removePacketListener(XMPPCommunicationService.this);
                    }
                    new Thread(){
                        @Override
                        public void run() {
                            stopService();
                        }
                    }.start();
                }

            }
        }
    }

    /**
     * Advertises service discovery features on the connection. When the groupchat preference is
     * on, which is the default, it also adds the multi-user chat features, a provider for node "#"
     * and the invitation listener.
     */
    private void initFeatures(XMPPConnection xmppConnection) {
        // Read each time it is called, with true as the default when the preference has never been
        // set.
        boolean isGroupChatEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("groupchat", true);
        ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(xmppConnection);
        sdm.addFeature("http://jabber.org/protocol/cap");
        sdm.addFeature("urn:xmpp:ping");
        sdm.addFeature("vcard-temp");
        sdm.addFeature("jabber:iq:version");
        sdm.addFeature("urn:xmpp:time");
        sdm.addFeature("http://jabber.org/protocol/disco#info");
        if (isGroupChatEnabled) {
            sdm.addFeature("http://jabber.org/protocol/muc");
            sdm.addFeature("muc_passwordprotected");
            sdm.addFeature("muc_hidden");
            sdm.addFeature("muc_temporary");
            sdm.addFeature("muc_open");
            sdm.addFeature("muc_unmoderated");
            sdm.addFeature("muc_nonanonymous");

            // A query for node "#" gets the full feature list and no items or identities.
            sdm.setNodeInformationProvider("#", new NodeInformationProvider() {
                @Override
                public List<DiscoverItems.Item> getNodeItems() {
                    return null;
                }

                @Override
                public List<DiscoverInfo.Identity> getNodeIdentities() {
                    return null;
                }

                @Override
                public List<String> getNodeFeatures() {
                    List<String> features = new ArrayList<String>();
                    // The list is copied when each query arrives, so features added later are
                    // included.
                    Iterator<String> iterator = ServiceDiscoveryManager.getInstanceFor(con).getFeatures();
                    while (iterator.hasNext()) {
                        String string = iterator.next();

                        features.add(string);
                    }
                    return features;
                }
            });
            // Invitations from rooms then reach invitationReceived.
            MultiUserChat.addInvitationListener(con, this);
        }
    }

    /**
     * Entry point of XMPP_COMMAND_START, running on a worker thread. If a session is already
     * authenticated, it only sends presence again, sets the state to 3000 and reports success. If
     * not, it sets up discovery and connects if needed, then logs in, registers listeners and
     * starts background loading. Every failure ends in notifyLoginFailed.
     */
    public synchronized void handleXmppStart() {

        if (con != null && con.isConnected() && con.isAuthenticated()) {
            Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "already connected!");
            // Listeners receive onLoginSuccsessfull(false), the same call as for a fresh login.
            ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(this).getHolder().getCoreEventsListeners();
            XMPPConnector.getInstance(this).sendPresence();
            XMPPConnector.getInstance(this).getAppState().setState(3000);
            for (CoreEventsListener listener : listeners) {
                listener.onLoginSuccsessfull(false);
            }
        }
        else { 
            // These are static settings, so the identity applies to every discovery manager
            // created from now on.
            ServiceDiscoveryManager.setIdentityName("BroadTouch Business Communicator");
            ServiceDiscoveryManager.setIdentityType("pc");
            // Created only once. After that it is removed and added again, which keeps one
            // registration however often START runs.
            if (connectionCreationListener == null) {
                connectionCreationListener = new ConnectionCreationListener() {

                    @Override
                    public void connectionCreated(final Connection connection) {
                        // Runs on its own thread so that the wait below does not hold up whoever
                        // created the connection.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // wait until the discovery manager exists for this connection
                                    while (ServiceDiscoveryManager.getInstanceFor(connection) == null) {

                                    }
                                    // Any error while setting up features is ignored.
                                    initFeatures((XMPPConnection) connection);
                                } catch (Exception e) {

                                }
                            }
                        }.start();

                    }
                };
            } else {
                Connection.removeConnectionCreationListener(connectionCreationListener);
            }
            Connection.addConnectionCreationListener(connectionCreationListener);
            // The configuration is reloaded before it is read, so credentials changed since the
            // last start take effect.
            XMPPConnector.getInstance(this).loadConfig();
            final AppState state = XMPPConnector.getInstance(this).getAppState();
            final UserConfiguration config = XMPPConnector.getInstance(this).getConfig();
            // An incomplete configuration ends the start with the reason "wrong config" and state
            // 1000.
            if (config.isComplete()) {
                // A new connection is prepared when the state is 1000 or there is no live
                // connection. An existing connection that is connected but not logged in is kept
                // and only logged in below.
                if (state.getState() == 1000 || (con == null || !con.isConnected())) {

                    con = XMPPConnector.getInstance(this).prepareConnection();
                    // Added before connect so that an error while connecting reaches
                    // connectionClosedOnError.
                    con.addConnectionListener(this);
                    // The state is 4000 while connecting and 2000 once connected.
                    // connectionClosedOnError treats both codes as the login phase and moves to
                    // 5000.
                    state.setState(4000);
                    try {
                        con.connect();
                        state.setState(2000);
                    } 
                    catch (Exception e) {
                        Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "failed to connect " + e.getMessage(), e);
                        // After a connect failure con stays set but is not connected, so the login
                        // block below is skipped.
                        notifyLoginFailed("failed to connect", e);
                    }
                }
                // Also covers a connection kept from an earlier start that connected but never
                // logged in.
                if (con.isConnected() == true && !con.isAuthenticated()) {
                    try {

                        con.login(config.getUser(), config.getPassword(), config.getResource());
                        // Login can return without an authenticated session; that counts as a
                        // failure and nothing is registered.
                        if (!con.isAuthenticated()) {
                            Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "failed to login");
                            notifyLoginFailed("failed to login", null);
                            return;
                        }
                        // Listeners and the message event manager exist only after a successful
                        // login.
                        registerListeners();
                        final ArrayList<CoreEventsListener> coreListeners = XMPPConnector.getInstance(this).getHolder().getCoreEventsListeners();
                        // Roster, vCards and the group chat service lookup are network round
                        // trips, so they run on their own thread. The order matters: the vCards
                        // are fetched for the roster loaded just before.
                        new Thread() {
                            @Override
                            public void run() {
                                Roster roster = loadRoster(coreListeners);
                                loadVcards(state, roster, coreListeners);
                                initGroupChatRoom();
                            }

                        }.start();

                        // State, presence and success callbacks do not wait for the loading
                        // thread, so listeners may get onLoginSuccsessfull before
                        // onRosterRetrieved.
                        state.setChatManager(con.getChatManager());
                        state.setState(3000);
                        XMPPConnector.getInstance(this).sendPresence();
                        for (CoreEventsListener listener : coreListeners) {
                            listener.onLoginSuccsessfull(false);
                        }
                    } catch (Exception e) {
                        Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "failed to login", e);
                        notifyLoginFailed("failed to login", e);
                        return;
                    }
                    try {
                        // Starts a contact store download only after a fresh login, not on the
                        // already-connected path; failures are ignored.
                        new ContactStoreDownloadThread(getApplication(), con, config, true).start();
                    } catch (Exception e) {

                    }
                }
            } 
            else {
                Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "wrong config");
                notifyLoginFailed("wrong config", null);
            }
        }
        

    }

    private Roster loadRoster(ArrayList<CoreEventsListener> coreListeners) {
        // Sets the roster to manual subscription mode, so Smack does not answer incoming subscribe
        // requests itself; processPacket and the subscription listeners decide instead.
        Roster roster = con.getRoster();
        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        // The roster is stored through XMPPConnector, and the resulting contacts are what
        // listeners receive.
        ArrayList<DBContact> accounts = XMPPConnector.getInstance(XMPPCommunicationService.this).saveRooster(roster);
        for (CoreEventsListener coreEventsListener : coreListeners) {
            coreEventsListener.onRosterRetrieved(accounts);
        }
        return roster;
    }

    /**
     * Loads the own vCard first. A new empty map then replaces the vCards kept in AppState, and
     * each roster entry's card is added to it. One contact's failure is logged, and that contact
     * gets no onVCardRetrieved.
     */
    private void loadVcards(final AppState state, Roster roster, final ArrayList<CoreEventsListener> coreListeners) {
        saveOwnVCard(coreListeners);
        final HashMap<String, XMPPVCard> contactCards = new HashMap<String, XMPPVCard>();
        state.setContactVCards(contactCards);
        for (RosterEntry rosterEntry : roster.getEntries()) {
            try {
                saveVCardInfo(state, rosterEntry);
                for (CoreEventsListener coreEventsListener : coreListeners) {
                    coreEventsListener.onVCardRetrieved(rosterEntry.getUser());
                }
            } catch (Exception e) {
                Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e);
            }
        }
    }

    /**
     * Fetches a contact's vCard, downscales its avatar, and stores the SIP URI and avatar through
     * XMPPConnector. The card is also cached in AppState under the roster JID. Exceptions go to
     * the caller, which logs them.
     */
    private void saveVCardInfo(final AppState state, RosterEntry rosterEntry) throws Exception {
        ExtendedVCard vCard = new ExtendedVCard();
        vCard.load(con, rosterEntry.getUser());
        byte[] avatar = ImageScaleUtils.downscaleAvatar(vCard.getAvatar());
        XMPPConnector.getInstance(getApplicationContext()).updateVCard(rosterEntry.getUser(), vCard.getSipUri(), avatar);
        XMPPVCard xmppCard = new XMPPVCard(vCard);
        state.addContactVCard(rosterEntry.getUser(), xmppCard);
    }

    /**
     * Values read before a failure are kept and the rest stay null; listeners are called in every
     * case, even when both values are null.
     */
    private void saveOwnVCard(final ArrayList<CoreEventsListener> coreListeners) {
        String ownSipUri = null;
        byte[] ownAvatar = null;
        try {
            ExtendedVCard vCard = new ExtendedVCard();
            vCard.load(con);
            ownAvatar = ImageScaleUtils.downscaleAvatar(vCard.getAvatar());
            ownSipUri=vCard.getSipUri();
        } catch (Exception e) {
        }
        for(CoreEventsListener coreEventsListener:coreListeners){
            coreEventsListener.onOwnVCardRetrieved(ownSipUri, ownAvatar);
        }
    }

    /**
     * The vCard is loaded first so that saving it keeps every field except the SIP URI; failures
     * are only logged.
     */
    private void updateSipUri(String sipUri) {
        try {
            ExtendedVCard vCard = new ExtendedVCard();
            vCard.load(con);
            vCard.setSipUri(sipUri);
            vCard.save(con);
        } catch (Exception e) {
            Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e);
        }
    }

    private void updateAvatar(String avatar) {
        try {
            ExtendedVCard vCard = new ExtendedVCard();
            vCard.load(con);
            // The avatar string is passed to setAvatar with the type fixed as image/png; the rest
            // of the card is kept by loading it before saving.
            vCard.setAvatar(avatar, "image/png");
            vCard.save(con);
        } catch (Exception e) {
            Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e);
        }
    }

    /**
     * Listeners are skipped when the state is 5000, the code connectionClosedOnError sets after
     * reporting onConnectionUnauthorised, so a failure during connect or login is reported only
     * once. The state is always reset to 1000 afterwards.
     */
    private void notifyLoginFailed(String reason, Exception e) {
        if (XMPPConnector.getInstance(XMPPCommunicationService.this).getAppState().getState() != 5000) {
            ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(this).getHolder().getCoreEventsListeners();
            for (CoreEventsListener listener : listeners) {
                listener.onLoginFailed(reason, e, false);
            }
        }
        XMPPConnector.getInstance(this).getAppState().setState(1000);
    }

    /**
     * Called once per successful login. It attaches roster and chat listeners and a subscription
     * presence listener, plus invitation and unique room listeners when group chat is on and a
     * pubsub listener. It also creates the message event manager.
     */
    private void registerListeners() {
        
        Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "[trace] registerListeners");
        con.getRoster().addRosterListener(XMPPCommunicationService.this);
        con.getChatManager().addChatListener(XMPPCommunicationService.this);
        // Accepts only subscribe, unsubscribe, subscribed and unsubscribed presences;
        // processPacket relies on this filter when it casts to Presence.
        con.addPacketListener(this, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                boolean  handled=false;
                if(packet instanceof Presence){
                    Presence presence=(Presence)packet;
                    if (Presence.Type.subscribe.equals(presence.getType()) ||
                            Presence.Type.unsubscribe.equals(presence.getType()) ||
                            Presence.Type.subscribed.equals(presence.getType()) ||
                            Presence.Type.unsubscribed.equals(presence.getType())) {
                        handled=true;
                    }
                }
                return handled;
            }
        });
        // Same preference and default as in initFeatures, read again here.
        boolean isGroupChatEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("groupchat", true);
        if (isGroupChatEnabled) {
            PacketListener packetListener = new PacketListener() {

                @Override
                public void processPacket(Packet packet) {
                    // Direct invitations carrying a jabber:x:conference extension are routed to
                    // invitationReceived with no reason, password or message. A room's invitation
                    // may carry one too; the MUC invitation listener has that one.
                    GroupChatInvitation extension = (GroupChatInvitation) packet.getExtension("x", "jabber:x:conference");
                    if (extension != null && packet.getExtension("x", "http://jabber.org/protocol/muc#user") == null) {
                        invitationReceived(con, extension.getRoomAddress(), packet.getFrom(), null, null, null);
                    }
                }
            };
            // Only packets that carry the jabber:x:conference extension reach the listener above.
            PacketFilter packetFilter = new PacketExtensionFilter("x", "jabber:x:conference");
            con.addPacketListener(packetListener, packetFilter);
            PacketFilter iqFilter = new PacketFilter() {
                @Override
                public boolean accept(Packet packet) {
                    boolean backValue = false;
                    // Accepts only UniqueIQ packets, so the cast in the listener below cannot
                    // fail.
                    if ((packet instanceof UniqueIQ)) {
                        backValue = true;
                    }
                    return backValue;
                }
            };
            PacketListener iqListener = new PacketListener() {

				@Override
				public void processPacket(Packet packet) {
				    UniqueIQ iq= (UniqueIQ)packet;
				    try {
				    	// The room address is the unique id, then "-unique-", then the own JID's
				    	// bytes as a hex number zero-padded to at least 40 digits, then "@" and
				    	// the service. For example, the id r1 and the JID "a" (byte 0x61) give
				    	// "r1-unique-", then 38 zeros and "61", then "@" and the service.
				    	String uri=iq.getUniqueId()+"-unique-" + String.format("%040x", new BigInteger(XMPPConnector.getInstance(XMPPCommunicationService.this).
				    			getConfig().getOwnJid().getBytes()))
				                + "@" + service;
				    	
			            // Removing the entry also keeps the map from growing. It gives null when
			            // no request with that id was recorded, and then nobody is invited.
			            String participant=initialParrticipants.remove(packet.getPacketID());
						// The address is new, so the room is created without first trying to join
						// it.
						createGroupChat(uri, participant);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
            con.addPacketListener(iqListener, iqFilter);
            
        }
        PacketListener pubsubListener = new PacketListener() {

            @Override
            public void processPacket(Packet packet) {
                String timestamp = parseTimestamp(packet);
                if (timestamp == null) {
                    return;
                }
                UserConfiguration conf = XMPPConnector.getInstance(getApplicationContext()).getConfig();
                // The contact store is downloaded again only if ContactStoreTimestampUtils judges
                // this timestamp newer for the own JID; errors starting the download are ignored.
                if (ContactStoreTimestampUtils.isNewerUpload(getApplicationContext(), timestamp, conf.getOwnJid())) {
                // server storage has changed, so re-download the contact store.
                	try {
						new ContactStoreDownloadThread(getApplicationContext(), con, conf, false).start();
					} catch (Exception e) {
						
					}
                } 
            }

            // Returns null if the event XML has no last-update element. The text between the opening and
            // closing tags is returned unchanged, for example "12345" from
            // "<last-update>12345</last-update>".
            private String parseTimestamp(Packet packet) {
                // Searches the serialized packet as text rather than parsing XML, so only the
                // first last-update element counts.
                String packetXml = packet.toXML();
                int tagStart = packetXml.indexOf("<last-update>");
                if (tagStart < 0) {
                    return null;
                }
                tagStart += "<last-update>".length();
                // The closing tag is searched for from the end of the opening tag, so an earlier
                // closing tag cannot cut the value.
                int tagEnd = packetXml.indexOf("</last-update>", tagStart);
                if (tagEnd < 0) {
                    return null;
                }
                String timestamp = packetXml.substring(tagStart, tagEnd);
                return timestamp;
            }
        };
        // Passes only packets that carry a pubsub event extension to the timestamp listener.
        PacketFilter pubsubFilter = new PacketExtensionFilter("event", "http://jabber.org/protocol/pubsub#event");
        con.addPacketListener(pubsubListener, pubsubFilter);
        
        // Needs the connection to be logged in. It is created again on each login and reads the
        // message event extensions parsed by the provider registered next.
        manager = new MessageEventManager(con);
        // Registers the provider globally, so jabber:x:event extensions on any connection are
        // parsed into message event objects.
        ProviderManager.getInstance().addExtensionProvider("x", "jabber:x:event", new MessageEventProvider());
        manager.addMessageEventNotificationListener(listener);
        manager.addMessageEventRequestListener(listener);

        Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "[trace] registerListeners end");
    }

    /**
     * An orderly close sets the state to 1000 and reports onConnectionLost. It is not called for
     * XMPP_COMMAND_STOP, which removes this listener before disconnecting.
     */
    @Override
    public void connectionClosed() {
        XMPPConnector.getInstance(XMPPCommunicationService.this).getAppState().setState(1000);
        ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(XMPPCommunicationService.this).getHolder().getCoreEventsListeners();
        for (CoreEventsListener coreEventsListener : listeners) {
            coreEventsListener.onConnectionLost();
        }
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        int oldState = XMPPConnector.getInstance(XMPPCommunicationService.this).getAppState().getState();
        ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(XMPPCommunicationService.this).getHolder().getCoreEventsListeners();
        switch (oldState) {
            case 1000:
                break;
            case 3000:
            	XMPPConnector.getInstance(XMPPCommunicationService.this).getAppState().setState(1000);
                for(CoreEventsListener coreEventsListener:listeners){
                    coreEventsListener.onConnectionLost();
                }
                break;
            case 4000:
            case 2000:
            	XMPPConnector.getInstance(XMPPCommunicationService.this).getAppState().setState(5000);
                for(CoreEventsListener coreEventsListener:listeners){
                    coreEventsListener.onConnectionUnauthorised(e);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void reconnectingIn(int seconds) {

    }

    @Override
    public void reconnectionFailed(Exception e) {

    }

    @Override
    public void reconnectionSuccessful() {
        XMPPConnector.getInstance(getApplicationContext()).getAppState().setState(3000);
        ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(XMPPCommunicationService.this).getHolder().getCoreEventsListeners();

        for(CoreEventsListener listener:listeners){
            listener.onLoginSuccsessfull(true);
        }
    }

    @Override
    public void entriesAdded(final Collection<String> addresses) {
        new Thread() {
            public void run() {
                ArrayList<RosterEntry> newEntries = new ArrayList<RosterEntry>();
                Roster roster = con.getRoster();
                XMPPConnector xmppConnector = XMPPConnector.getInstance(getApplicationContext());
                for (String string : addresses) {
                    RosterEntry rosterEntry = roster.getEntry(string);
                    newEntries.add(rosterEntry);
                    try {
                        saveVCardInfo(xmppConnector.getAppState(), rosterEntry);
                    } catch (Exception e) {
                        Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e);
                    }
                }
                xmppConnector.addRosterEntries(newEntries, roster);
                ArrayList<RosterListener> listeners = xmppConnector.getHolder().getRosterListeners();
                for (RosterListener rosterListener : listeners) {
                    rosterListener.entriesAdded(addresses);
                }
            }

        }.start();
    }

    @Override
    public void entriesDeleted(Collection<String> addresses) {
        XMPPConnector.getInstance(XMPPCommunicationService.this).deleteEntries(addresses);
        ArrayList<RosterListener> listeners = XMPPConnector.getInstance(XMPPCommunicationService.this).getHolder().getRosterListeners();
        for (RosterListener rosterListener : listeners) {
            rosterListener.entriesDeleted(addresses);
        }
    }

    @Override
    public void entriesUpdated(Collection<String> addresses) {
        ArrayList<RosterEntry> newEntries = new ArrayList<RosterEntry>();
        Roster roster = con.getRoster();

        for (String string : addresses) {
            newEntries.add(roster.getEntry(string));
        }
        XMPPConnector.getInstance(XMPPCommunicationService.this).addRosterEntries(newEntries, roster);
        ArrayList<RosterListener> listeners = XMPPConnector.getInstance(XMPPCommunicationService.this).getHolder().getRosterListeners();
        for (RosterListener rosterListener : listeners) {
            rosterListener.entriesUpdated(addresses);
        }
    }

    @Override
    public void presenceChanged(Presence presence) {
        try {
            presence = con.getRoster().getPresence(presence.getFrom());
        } catch (Exception ex) {
        }
        if (presence != null && presence.getFrom() != null) {
            ArrayList<RosterListener> listeners = XMPPConnector.getInstance(this).getHolder().getRosterListeners();
            for (RosterListener rosterListener : listeners) {
                rosterListener.presenceChanged(presence);
            }
        }
    }

    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        ArrayList<ChatManagerListener> listeners = XMPPConnector.getInstance(XMPPCommunicationService.this).getHolder().getChatManagerListeners();
        for (ChatManagerListener chatManagerListener : listeners) {
            chatManagerListener.chatCreated(chat, createdLocally);
        }
    }

    @Override
    public void invitationReceived(Connection conn, String room, String inviter, String reason, String password, org.jivesoftware.smack.packet.Message message) {
        Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "multichat invitation received");
        ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(XMPPCommunicationService.this).getHolder().getCoreEventsListeners();
        if (!TextUtils.isEmpty(inviter)) {
            // Strips the resource, so "user@host/res" becomes "user@host". A "/" at index 0 is
            // left in place, and so is an inviter in the room ("room/nick"), where a decline goes.
            int index = inviter.indexOf("/");
            if (index > 0 && !inviter.startsWith(room + "/")) {
                inviter = inviter.substring(0, index);
            }
        }
        for (CoreEventsListener coreListener : listeners) {
            coreListener.onGroupChatInvitationReceived(room, inviter, password);
        }
    }

    @Override
    public void processPacket(Packet packet) {

        Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "processPacket()#started   packet=" + packet);
        Presence presence = (Presence) packet;

        RosterEntry entry = null;
        String user = presence.getFrom();
        if (!TextUtils.isEmpty(user)) {
            entry = con.getRoster().getEntry(user);
            if (entry != null) {
                if (presence.getType() == Presence.Type.subscribe) {
                    boolean  handled=false;
                    // The loop stops right after removing an element, so the iterator never moves
                    // on after the list has changed.
                    for (String subscriber : subscribtionAwaiter) {
                        if (subscriber.equalsIgnoreCase(user)) {
                            subscribtionAwaiter.remove(subscriber);
                            // A subscribe from a contact we asked first is approved automatically.
                            // If the JID is not in the awaiting list, the subscription listeners
                            // are asked to decide instead.
                            replySubscribed(user);
                            handled=true;
                            break;
                        }
                    }
                    if(!handled){
                        ArrayList<SubscribtionListener> listeners = XMPPConnector.getInstance(this).getHolder().getSubscriptionListeners();
                        for (SubscribtionListener subscribtionListener : listeners) {
                            subscribtionListener.onSubscribeRequested(user);
                        }
                    }
                } else if (presence.getType() == Presence.Type.unsubscribe) {
                    // An unsubscribe is always acknowledged. If the entry type is to, meaning only
                    // we receive their presence, we also unsubscribe from them.
                    replyUnSubscribed(user);
                    if (entry.getType() == RosterPacket.ItemType.to) {
                        sendUnSubscribe(user);
                    }
                } else if (presence.getType() == Presence.Type.subscribed) {
                    // The JID leaves the awaiting list only once the entry type is both; for any
                    // other type it stays there.
                    if (entry.getType() == RosterPacket.ItemType.both) {
                        for (String subscriber : subscribtionAwaiter) {
                            if (subscriber.equalsIgnoreCase(user)) {
                                subscribtionAwaiter.remove(subscriber);
                                break;
                            }
                        }
                    }
                }
            } 
            else {
                // For a sender not in the roster, only a subscribe request reaches the listeners;
                // other types are only passed to presenceChanged.
                if (presence.getType() == Presence.Type.subscribe) {
                    ArrayList<SubscribtionListener> listeners = XMPPConnector.getInstance(this).getHolder().getSubscriptionListeners();
                    for (SubscribtionListener subscribtionListener : listeners) {
                        subscribtionListener.onSubscribeRequested(user);
                    }
                }
            }
        }
        presenceChanged(presence);
        Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "processPacket()#finished");
    }

    private void replyUnSubscribed(String user) {
        // Sends unsubscribed, stores the subscription type none through XMPPConnector, and passes
        // the outgoing presence to presenceChanged.
        Presence response = new Presence(Presence.Type.unsubscribed);
        response.setTo(user);
        con.sendPacket(response);

        XMPPConnector.getInstance(this).updateSubscribtionType(user, RosterPacket.ItemType.none);
        presenceChanged(response);
    }

    private void replySubscribed(String user) {
        // An unknown sender is first added to the roster with an empty name and no groups. If
        // adding fails, that is logged and the approval is still sent.
        RosterEntry entry = con.getRoster().getEntry(user);
        if (entry == null) {
            try {
                
                con.getRoster().createEntry(user, "", null);
            } catch (Exception e) {
                Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e);
            }
        }
        Presence response = new Presence(Presence.Type.subscribed);
        response.setTo(user);

        con.sendPacket(response);
        // The local record is set to both after the approval, whatever the entry type was before.
        XMPPConnector.getInstance(XMPPCommunicationService.this).updateSubscribtionType(user, RosterPacket.ItemType.both);
        
        presenceChanged(response);
    }

    private void sendSubscribe(String userId) {
        // Any exception is logged and reported through onUnSubscribeFailed, including the one from
        // calling getType when the JID has no roster entry; in that case no subscribe is sent.
        try {
            RosterEntry entry = con.getRoster().getEntry(userId);
            // An entry of type from already sends us nothing back to wait for, so only other types
            // are added to the awaiting list.
            if (entry.getType() != RosterPacket.ItemType.from) {
                subscribtionAwaiter.add(userId);
            }
            Presence response = new Presence(Presence.Type.subscribe);
            response.setTo(userId);

            con.sendPacket(response);
        } catch (Exception e) {
            Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e);
            ArrayList<SubscribtionListener> listeners = XMPPConnector.getInstance(this).getHolder().getSubscriptionListeners();
            for (SubscribtionListener subscribtionListener : listeners) {
                subscribtionListener.onUnSubscribeFailed(userId);
            }
        }
    }

    private void sendUnSubscribe(String userId) {

        try {
            Presence response = new Presence(Presence.Type.unsubscribe);
            response.setTo(userId);

            con.sendPacket(response);
        } catch (Exception e) {
            Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e);
            ArrayList<SubscribtionListener> listeners = XMPPConnector.getInstance(this).getHolder().getSubscriptionListeners();
            for (SubscribtionListener subscribtionListener : listeners) {
                subscribtionListener.onUnSubscribeFailed(userId);
            }
        }

    }

    private void createOrJoinGroupChat(final String uri, final String roomParticipant) {

        new Thread() {
            @Override
            public void run() {

                // Prepares a looper for this thread, so any code run here that creates an Android
                // Handler finds one.
                Looper.prepare();

                UserConfiguration config = XMPPConnector.getInstance(XMPPCommunicationService.this).getConfig();

                MultiUserChat newChat = new MultiUserChat(con, uri);
                try {
                    newChat.join(config.getOwnJid());
                } catch (Exception e1) {
                    try {
                        createRoom(roomParticipant, config, newChat);
                    } catch (Exception e) {
                        Logger.logError(XMPPCommunicationService.class.getPackage().getName(), e.getMessage());
                    }
                }
                // Called even after a logged failure, so listeners may get a room that was never
                // joined.
                onGroupChatCreated(uri, config, newChat);

            }

        }.start();

    }
    
    /**
     * Used for server-generated unique addresses, so it skips the join attempt and goes straight
     * to createRoom; the result is reported even if creation failed.
     */
    private void createGroupChat(final String uri, final String roomParticipant) {
        new Thread() {
            @Override
            public void run() {

                // Prepares a looper for this thread, the same as in createOrJoinGroupChat.
                Looper.prepare();

                UserConfiguration config = XMPPConnector.getInstance(XMPPCommunicationService.this).getConfig();

                MultiUserChat newChat = new MultiUserChat(con, uri);
                try {
                    createRoom(roomParticipant, config, newChat);
                } catch (Exception e) {
                    Logger.logError(XMPPCommunicationService.class.getPackage().getName(), e.getMessage());
                }
                onGroupChatCreated(uri, config, newChat);
            }

        }.start();
        
    }
    /**
     * Tells listeners about the room and archives its address once. It then sends each occupant
     * the chat lists an available presence carrying an empty MUC user extension.
     */
    private void onGroupChatCreated(String uri, UserConfiguration config, MultiUserChat newChat) {
        ArrayList<CoreEventsListener> coreListeners = XMPPConnector.getInstance(this).getHolder().getCoreEventsListeners();
        for (CoreEventsListener coreEventsListener : coreListeners) {
            coreEventsListener.onGroupChatRoomCreated(newChat, uri);
        }

        ArrayList<String> savedRooms = XMPPConnector.getInstance(getApplicationContext()).getArchivedRooms();
        // The contains check keeps a room from being archived twice when it is joined again.
        if (!savedRooms.contains(uri)) {
            XMPPConnector.getInstance(getApplicationContext()).addRoom(uri);
        }
        Iterator<String> iterator = newChat.getOccupants();
        while (iterator.hasNext()) {

            String occupant = iterator.next();
            Presence status = new Presence(Presence.Type.available);
            
            // The sender is the room address with the configured user name as its resource.
            status.setFrom(uri + "/" + config.getUser());

            
            status.setTo(occupant);
            MUCUser yourStatus = new MUCUser();

            status.addExtension(yourStatus);
            con.sendPacket(status);

        }
    }

    /**
     * Joins the room and submits an empty form of type submit, which under the multi-user chat
     * standard accepts the default room configuration. If a participant is given, a message
     * carrying a conference invitation for the room is then sent to that participant through the
     * room object.
     */
    private void createRoom(String roomParticipant, UserConfiguration config, MultiUserChat newChat) throws Exception {
        // Joining a room that does not exist creates it. create() would also need status 201 last
        // in the reply, but Smack 3.2.1 keeps only the last status and the server puts 110 last.
        newChat.join(config.getOwnJid());
        newChat.sendConfigurationForm(new Form("submit"));
        if (!TextUtils.isEmpty(roomParticipant)) {
            GroupChatInvitation groupChatInvitation = new GroupChatInvitation(newChat.getRoom());
            org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(roomParticipant);
            m.addExtension(groupChatInvitation);
            newChat.sendMessage(m);
        }
    }
    
    protected void retrieveUniqueUri(String roomParticipant) {
		// Runs on the handler thread. When the service address is still unknown, it is looked up
		// here first, synchronously.
		UserConfiguration config = XMPPConnector.getInstance(this).getConfig();

		if (TextUtils.isEmpty(service)) {
			initGroupChatRoom();
		}
		
		IQ iq= new UniqueIQ();
		// The sender is the full JID, made of the configured own JID and the resource.
		iq.setFrom(config.getOwnJid() + "/" + config.getResource());
		iq.setTo(service);
		iq.setType(IQ.Type.GET);
		// The participant is stored before the IQ is sent, so the reply listener cannot receive
		// the reply before the entry exists. If sending fails, the entry stays in the map.
		initialParrticipants.put(iq.getPacketID(), roomParticipant);
		try {
			con.sendPacket(iq);
		} catch (Exception e) {
		}
	}


    /**
     * Takes the first group chat service found through service discovery. If none is found, or the
     * lookup throws, service keeps its previous value.
     */
    private void initGroupChatRoom() {
        try {
            Collection<String> adresses = MultiUserChat.getServiceNames(con);
            if (adresses != null && adresses.size() != 0) {
                service = adresses.iterator().next();
            }
        } 
        catch (Exception e) {

        }
        
    }

    /**
     * Runs on a worker thread. It disconnects with an unavailable presence when a connection
     * exists, sets the state to 1000, clears AppState and forgets the service. It then reports
     * onDisconnect and stops the service.
     */
    private void stopService() {
        Presence presence = new Presence(Presence.Type.unavailable);
        if (con != null) {
            con.disconnect(presence);
        }
        XMPPConnector.getInstance(XMPPCommunicationService.this).getAppState().setState(1000);
        XMPPConnector.getInstance(XMPPCommunicationService.this).getAppState().clearAppState();
        service = null;
        ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(XMPPCommunicationService.this).getHolder().getCoreEventsListeners();
        for (CoreEventsListener coreEventsListener : listeners) {
            coreEventsListener.onDisconnect();
        }
        stopSelf();
    }

}
