/*
 * Wraps one XMPPConnector obtained from the application, and the constructor registers this object
 * as a subscription, core-event and roster listener on the connector's holder. Callbacks from the
 * connector pass through here on their way to the application's contact manager, the connection
 * listener, the group chat listener, or a DialogActivity started for the user. loginXmpp must run
 * before connection callbacks can reach a listener: it stores the listener, writes the connection
 * settings to the default SharedPreferences and then asks the connector to start. Presence chosen
 * through publishPresence is saved under keys that the connector supplies and is read back by
 * getCurrentUserStatus and getCurrentUserMessage. Rooms reported by the connector are cached in
 * roomMap so that getRoom can return them.
 */
package com.belrito.android.xmpp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belrito.android.common.R;
import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.connection.XMPPConnectionListener;
import com.belrito.android.common.contacts.ContactInfo;
import com.belrito.android.common.contacts.ContactsData;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.CoreEventsListener;
import com.belrito.xmpp.android.core.RosterListenerEx;
import com.belrito.xmpp.android.core.SubscribtionListener;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.XMPPVCard;
import com.belrito.xmpp.android.database.DBContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.belrito.xmpp.android.logger.Logger;
import com.welmelin.android.common.bo.XMPPContact;
import com.welmelin.android.common.module.LicenseManager;
import com.welmelin.android.common.xsi.XsiRequestManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInformation;

/**
 * Each new instance adds its own three listener registrations to the connector's holder, and
 * nothing in this class removes them.
 */
public class XmppManager implements SubscribtionListener, CoreEventsListener, RosterListenerEx {

  /**
   * The application instance is taken once at construction and is used as the Context for
   * preferences, intents and string resources.
   */
  private ClientCommonApplication app = ClientCommonApplication.getInstance();

  /**
   * Only loginXmpp sets this, so every callback checks it for null: a connector event can arrive
   * before any login call.
   */
  private XMPPConnectionListener connectionListener;

  /**
   * Conference id mapped to room, filled by onGroupChatRoomCreated and read by getRoom; a room
   * with an id already present replaces the earlier entry, and entries are never removed here.
   */
  private HashMap<String, MultiUserChat> roomMap = new HashMap<String, MultiUserChat>();

  /**
   * Stays null until setOnGroupChatManagementListener is called, and
   * removeOnGroupChatCreatedListener resets it to null; onConnectionLost and
   * onGroupChatRoomCreated skip it while it is null.
   */
  private OnGroupChatManagementEventListener groupChatListener;

  private INotificationListener typingNotificationListener;

  private XMPPConnector xmppConnector;

  /**
   * The listeners are registered before any login, so events caused by a later loginXmpp reach
   * this object.
   */
  public XmppManager() {
    xmppConnector = XMPPConnector.getInstance(app);
    xmppConnector.getHolder().addSubscribtionListener(this);
    xmppConnector.getHolder().addCoreEventsListener(this);
    xmppConnector.getHolder().addRosterListener(this);
  }

  public synchronized void loginXmpp(XMPPConnectionListener connectionListener, int timeout) {
    this.connectionListener = connectionListener;
    Log.d(Log.getTagClient(XmppManager.class), "starting xmpp");
    UCConfiguration ucConfig = ClientCommonApplication.getInstance().getUCConfiguration();
    String xmppCredentials = ucConfig.getXmppUserName();
    String password = ucConfig.getXmppPassword();
    String domain = ucConfig.getXmppDomain();
    int port = ucConfig.getXmppRegisterPort();
    String resource = ucConfig.getResource();
    boolean useSASL = ucConfig.isXmppSASLEnabled();
    boolean useSSL = ucConfig.isXmppSSLEnabled();
    String user = StringUtils.parseName(xmppCredentials);
    String service = StringUtils.parseServer(xmppCredentials);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    SharedPreferences.Editor edit = prefs.edit();

    edit.putString("host", domain);
    edit.putInt("port", port);
    edit.putString("user", user);
    edit.putString("pass", password);
    edit.putString("service", service);
    edit.putString("resource", resource);
    edit.putBoolean("sasl", useSASL);
    edit.putBoolean("ssl", useSSL);
    edit.putInt("timeout", timeout);
    edit.putBoolean("groupchat", ucConfig.isGroupChatEnabled());
    // commit() writes synchronously, so all ten values are saved before the start request is sent.
    edit.commit();
    xmppConnector.sendXmppStart();
  }

  public boolean hasConfirmedParams() {
    return xmppConnector.getConfig().isComplete();
  }

  public boolean isConnected() {
    return xmppConnector.getAppState().isConnected();
  }

  /**
   * Removes exactly the ten keys that loginXmpp writes. It does not touch the saved presence keys
   * and does not stop an open connection.
   */
  public void clearCredentials() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    SharedPreferences.Editor edit = prefs.edit();
    edit.remove("host");
    edit.remove("port");
    edit.remove("user");
    edit.remove("pass");
    edit.remove("service");
    edit.remove("resource");
    edit.remove("sasl");
    edit.remove("ssl");
    edit.remove("timeout");
    edit.remove("groupchat");
    edit.commit();

  }

  public void closeXmpp() {
    Log.d(Log.getTagClient(XmppManager.class), "closing xmpp");
    xmppConnector.sendXmppStop();
  }

  /**
   * A value of zero is not saved, so the status that was stored earlier stays in the preferences.
   * Any other value is saved first and then applied.
   */
  public void publishPresence(int xmppPresence, String currentUserMessage) {
    // presence 0 means going offline
    if (xmppPresence == 0) {
      ClientCommonApplication.getInstance().getConnectionManager().logoutXMPPOnly();
    } else {
      saveNewPresence(xmppPresence, currentUserMessage);
    }
  }

  /**
   * Applies the presence without saving it, so getCurrentUserStatus and getCurrentUserMessage keep
   * returning the last saved values.
   */
  public void publishTempPresence(int xmppPresence, String currentUserMessage) {
    setPresence(xmppPresence, currentUserMessage);
  }

  private void saveNewPresence(int xmppPresence, String currentUserMessage) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    SharedPreferences.Editor edit = prefs.edit();
    edit.putString(xmppConnector.getCurrentUserMessageKey(), currentUserMessage);
    edit.putInt(xmppConnector.getCurrentUserStatusKey(), xmppPresence);
    // The saved values are committed before setPresence runs, so they are stored even when
    // setPresence only starts a login instead of sending.
    edit.commit();
    setPresence(xmppPresence, currentUserMessage);
  }

  /**
   * When the connection is down, nothing is sent. An XMPP-only login is requested instead, and the
   * presence argument is not passed on to it.
   */
  private void setPresence(int xmppPresence, String currentUserMessage) {
    if (isConnected()) {
      xmppConnector.sendPresence(xmppPresence, currentUserMessage);
    } else {
      ClientCommonApplication.getInstance().getConnectionManager().loginXMPPOnly();
    }
  }

  public int getNewChatSize() {
    return xmppConnector.getAppState().getNewChatsSize();
  }

  /**
   * Each active chat's participant is reduced to its bare address before an exact match, so
   * "user@host/phone" matches a uri of "user@host", while a uri that carries a resource never
   * matches. On a match the listener is added beside the existing ones, unlike addListener(Chat,
   * ...), and if nothing matches a new chat is created through the ChatManager.
   */
  public Chat getChat(String uri, MessageListener listener) {
    Chat chat = null;
    ArrayList<Chat> activeChats = xmppConnector.getAppState().getActiveChats();
    for (Chat activeChat : activeChats) {
      String participant = StringUtils.parseBareAddress(activeChat.getParticipant());
      if (participant.equals(uri)) {
        chat = activeChat;
        chat.addMessageListener(listener);
        return chat;
      }
    }
    ChatManager chatManager = xmppConnector.getAppState().getChatManager();
    chat = chatManager.createChat(uri, listener);
    return chat;
  }

  public void setOnGroupChatManagementListener(OnGroupChatManagementEventListener groupChatListener) {
    this.groupChatListener = groupChatListener;
  }

  public void removeOnGroupChatCreatedListener() {
    this.groupChatListener = null;
  }

  /**
   * Clears every listener already on the chat first, so afterwards the chat notifies only
   * messageListener.
   */
  public void addListener(Chat chat, MessageListener messageListener) {
    removeOldListeners(chat);

    chat.addMessageListener(messageListener);
  }

  /**
   * Unlike the Chat overload, this one keeps the listeners already on the room.
   */
  public void addListener(MultiUserChat chat, PacketListener messageListener) {
    chat.addMessageListener(messageListener);
  }

  private void removeOldListeners(Chat chat) {

    // copy first so the chat's listener collection is not modified while iterating it
    ArrayList<MessageListener> toBeRemoved = new ArrayList<MessageListener>();
    Iterator<MessageListener> it = chat.getListeners().iterator();
    while (it.hasNext()) {
      MessageListener messageListener = it.next();
      toBeRemoved.add(messageListener);
    }

    // Removal walks the snapshot, so removeMessageListener never changes the collection that is
    // being iterated.
    it = toBeRemoved.iterator();
    while (it.hasNext()) {
      MessageListener messageListener = it.next();
      chat.removeMessageListener(messageListener);
    }

  }

  public void renameContact(String uri, String newName) {
    xmppConnector.renameContact(uri, newName);
  }

  /**
   * Sends one add request per entry in list order without checking for duplicates; an empty list
   * sends nothing.
   */
  public void addEntriesFromAddressbook(ArrayList<XMPPContact> contacts) {

    for (XMPPContact xmppEntry : contacts) {
      xmppConnector.addContact(xmppEntry.getUri(), xmppEntry.getName());
    }

  }

  public void removeContact(String uri) {
    xmppConnector.removeContact(uri);
  }

  public ArrayList<DBContact> getAllContacts() {
    return xmppConnector.loadDbContacts();
  }

  public DBContact getContact(String uri) {
    return xmppConnector.getDbUser(uri);
  }

  public byte[] getAvatar(String uri) {
    return xmppConnector.getAvatar(uri);
  }

  public ChatManager getChatManager() {
    return xmppConnector.getAppState().getChatManager();
  }

  public Chat createChat(String participant, MessageListener messageListener) {
    return getChatManager().createChat(participant, messageListener);
  }

  public void sendSubscribe(String uri) {
    xmppConnector.sendSubscribe(uri);
  }

  public void sendSubscribeAccepted(String uri) {
    xmppConnector.sendSubscribeAccepted(uri);
  }

  public void sendSubscribeRejected(String uri) {
    xmppConnector.sendSubscribeRejected(uri);
  }

  public void sendUnSubscribe(String uri) {
    xmppConnector.sendUnsubscribe(uri);
  }

  public XMPPVCard getEntryCard(String userId) {
    return xmppConnector.getAppState().getVCard(userId);
  }

  public void updateOwnSipUri(String sipUri) {
    xmppConnector.updateOwnSipUri(sipUri);
  }

  public void updateOwnAvatar(String ownAvatar) {
    xmppConnector.updateOwnAvatar(ownAvatar);
  }

  public void addRosterListener(RosterListener rosterListener) {
    xmppConnector.getHolder().addRosterListener(rosterListener);
  }

  public void removeRosterListener(RosterListener rosterListener) {
    xmppConnector.getHolder().removeRosterListener(rosterListener);
  }

  /**
   * Stores the message through the connector's archive, and sent tells whether it was outgoing or
   * received.
   */
  public DBMessage createMessage(Message localMessage, String remoteUserId, boolean sent) {
    DBMessage message = xmppConnector.archiveMessage(localMessage, remoteUserId, sent);
    return message;
  }

  public List<DBMessage> loadMessages(String xmmpUri) {
    return xmppConnector.loadMessagesForChat(xmmpUri);
  }

  public void clearHistory(String userId) {
    xmppConnector.clearHistory(userId);
  }

  public void addChatListener(ChatManagerListener chatManagerListener) {
    xmppConnector.getHolder().addChatManagerListener(chatManagerListener);
    // Chats made before the listener came (messages the server kept while offline) go to it too,
    // so the contact's later messages, which Smack delivers to the same chat, reach it.
    ArrayList<Chat> chats = xmppConnector.getAppState().getActiveChats();
    // A null list is treated as empty. The copy keeps the loop unaffected if the active list
    // changes during a callback, and false is passed because these chats were not opened locally.
    for (Chat chat : chats == null ? new ArrayList<Chat>() : new ArrayList<Chat>(chats)) {
      chatManagerListener.chatCreated(chat, false);
    }
  }

  public void unregisterChatListener(ChatManagerListener chatManagerListener) {
    xmppConnector.getHolder().removeChatManagerListener(chatManagerListener);
  }

  /**
   * Returns true as soon as some active chat has the same participant string, and false for an
   * empty list. The comparison uses the full participant, resource included, unlike the
   * bare-address match in getChat.
   */
  public boolean isClosedChat(Chat chat) {

    boolean closed = false;
    // chat is listed in chats
    List<Chat> activeChats = xmppConnector.getAppState().getActiveChats();
    for (Chat activeChat : activeChats) {
      if (chat.getParticipant().equals(activeChat.getParticipant())) {
        closed = true;
        break;
      }
    }

    return closed;
  }

  public void notifyNewChat(Chat chat, boolean initer) {
    ArrayList<ChatManagerListener> chatManagerListeners = xmppConnector.getHolder()
        .getChatManagerListeners();
    // The holder's list is locked for the whole loop, so code that also synchronizes on it cannot
    // add or remove listeners mid-iteration; each listener runs while the lock is held.
    synchronized (chatManagerListeners) {

      Iterator<ChatManagerListener> l = chatManagerListeners.iterator();
      while (l.hasNext()) {
        ChatManagerListener chatManagerListener = l.next();
        chatManagerListener.chatCreated(chat, initer);
      }

    }
  }

  public void sendDisplayedNotification(String from, DBMessage message) {
    xmppConnector.sendDisplayedNotification(from, message);
  }

  public void sendComposingNotification(String from) {
    xmppConnector.sendComposingNotification(from);
  }

  public void sendCanceledNotification(String from) {
    xmppConnector.sendCanceledNotification(from);
  }

  public void createGroupChat(String roomName, String userName) {
    xmppConnector.createGroupChat(roomName, userName);
  }

  public void joinGroupChat(String room) {
    xmppConnector.joinGroupChat(room);
  }

  public void declineGroupChat(String multiChatId, String inviterId) {
    xmppConnector.declineGroupChat(multiChatId, inviterId);
  }

  /**
   * The contact lookup runs synchronously on the callback thread before the dialog starts. The
   * name extra is added only when a name was found. FLAG_ACTIVITY_NEW_TASK is required because the
   * activity is started from the application context rather than from an Activity.
   */
  @Override
  public void onSubscribeRequested(String from) {
    String contactName = getContactName(from);

    Intent subscriptionIntent = new Intent(app, DialogActivity.class);
    if (!contactName.equals("")) {
      subscriptionIntent.putExtra("com.belrito.android.common.activity.EXTRA_CONTACT_NAME", contactName);
    }
    subscriptionIntent.putExtra("com.belrito.android.common.activity.EXTRA_FROM", from);
    subscriptionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    subscriptionIntent.setAction("com.belrito.android.common.activity.ACTION_SHOW_CONFIRMATION_DIALOG");
    app.startActivity(subscriptionIntent);
  }

  /**
   * Creates a new XsiRequestManager on each call and uses the display name of the first enterprise
   * contact returned. It returns "" when the lookup gives null or an empty list.
   */
  private String getContactName(String contactURI) {
    XsiRequestManager xsiRequestManager = new XsiRequestManager(app);
    ContactsData contactInfoByEmail = xsiRequestManager.getContactInfoByEmail(contactURI);
    String contactName = "";
    if (contactInfoByEmail != null) {
      ArrayList<ContactInfo> enterpriseContacts = contactInfoByEmail.getEnterpriseContacts();
      if ((enterpriseContacts != null) && !enterpriseContacts.isEmpty()) {
        contactName = enterpriseContacts.get(0).getDisplayName();
      }
    }
    return contactName;
  }

  @Override
  public void onSubscribeFailed(String from) {
  }

  @Override
  public void onUnSubscribeRequested(String from) {
  }

  @Override
  public void onUnSubscribeFailed(String from) {
  }

  /**
   * isExisted selects the reconnect notice. A new session first reloads the cached contact list,
   * passing "", and then reports that the connection is up.
   */
  @Override
  public void onLoginSuccsessfull(boolean isExisted) {
    if (isExisted) {
      if (connectionListener != null) {
        connectionListener.onXMPPReconnected();
      }
    } else {
      app.getXmppContactManager().loadCachedContactList(app, "");
      if ( connectionListener != null ) connectionListener.onXMPPConnected();
    }
  }

  @Override
  public void onNewChat() {
  }

  /**
   * The message, the cause and the retry flag are ignored, and each failure is reported the same
   * way.
   */
  @Override
  public void onLoginFailed( String msg, Throwable error, boolean retryingToConnect )
  {
    if (connectionListener != null) {
      connectionListener.onXMPPConnectionFailed();
    }
  }

  @Override
  public void onConnectionUnauthorised( Exception error )
  {
    if( connectionListener != null )
    {
      // Only an exception whose text contains this phrase counts as unauthorised; a null error or
      // any other text is reported as a plain connection failure.
      if(error != null && error.toString().contains("self-signed certificate not trusted"))
      {
        connectionListener.onXMPPConnectionUnauthorised();
      }
      else
      {
        connectionListener.onXMPPConnectionFailed();
      }
    }
  }

  @Override
  public void onConnectionLost() {
    // Rooms are left only when a group chat listener is set and group chat is licensed, and this
    // happens before the connection listener hears of the loss.
    if(groupChatListener != null && LicenseManager.getInstance().isGroupChatLicensed()) {
      groupChatListener.onLeaveAllGroupChatRooms();
    }

    if (connectionListener != null) {
      connectionListener.onXMPPConnectionLost();
    }
  }

  @Override
  public void onDisconnect() {
    if (connectionListener != null) {
      connectionListener.onXMPPDisconnected();
    }
  }

  @Override
  public void entriesAdded(Collection<String> entries) {

    app.getXmppContactManager().updateContactsList(app, entries);
  }

  @Override
  public void entriesDeleted(Collection<String> entries) {

    // Each entry in the roster removal is deleted separately; an empty collection deletes nothing.
    String entryStr = null;
    Iterator<String> iterator = entries.iterator();
    while (iterator.hasNext()) {
      entryStr = iterator.next();
      app.getXmppContactManager().deleteContact(entryStr);
    }
  }

  @Override
  public void entriesUpdated(Collection<String> entries) {

    app.getXmppContactManager().updateContactsList(app, entries);
  }

  @Override
  public void presenceChanged(Presence presence) {
    presenceChanged(presence, false);
  }

  @Override
  public void onRosterRetrieved(ArrayList<DBContact> removedEntries) {
    // Stale entries are deleted one by one, and then a single updateAllContacts call refreshes the
    // rest.
    for (DBContact entry : removedEntries) {
      app.getXmppContactManager().deleteContact(entry.getUserId());
    }
    app.getXmppContactManager().updateAllContacts();
  }

  /**
   * The sender is split at the first "/": "user@host/phone" leaves fullJID as "user@host", and
   * ownSipUri, despite its name, receives "phone". Without a slash, or with a slash at index 0,
   * the whole string is kept and no resource is tracked. The contact manager always gets the bare
   * part. An available presence records the resource with its group chat flag and geolocation,
   * while any other presence removes that resource.
   */
  @Override
  public void presenceChanged(Presence presence, boolean isSupportedGroupChat) {
    String ownSipUri;
    String fullJID;
    fullJID = presence.getFrom();
    ownSipUri = null;
    // split "user@host/resource" into bare JID and resource
    if (!TextUtils.isEmpty(fullJID)) {
      int fullJIDIndex = fullJID.indexOf("/");
      if (fullJIDIndex > 0) {
        ownSipUri = fullJID.substring(fullJIDIndex + 1);
        fullJID = fullJID.substring(0, fullJIDIndex);
      }
    }
    app.getXmppContactManager().presenceChanged(fullJID, presence, isSupportedGroupChat);
    if (!TextUtils.isEmpty(ownSipUri)) {
      if (presence.isAvailable()) {
        FullJIDInfo info = new FullJIDInfo();
        info.setFullJID(ownSipUri);
        info.setGroupChatSupported(isSupportedGroupChat);
        for (PacketExtension extension : presence.getExtensions()) {
          // Only the first extension named geoloc is used; the loop stops once it is found.
          if (extension.getElementName().equals("geoloc")) {
            GeoLocation geoloc = new GeoLocation((DefaultPacketExtension) extension);
            info.setGeolocation(geoloc);
            break;
          }
        }
        app.addResource(fullJID, info);
      } else {
        app.removeResource(fullJID, ownSipUri);
      }
    }

  }

  @Override
  public void onVCardRetrieved(String uri) {
    Logger.logTrace("com.belrito.xmpp.android.core", "onVCardsRetrieved");
    // The avatar manager's entry for this uri is dropped before the contact manager is told that
    // the vCard changed.
    app.getXmppAvatarManager().removeAvatar(uri);
    app.getXmppContactManager().notifyVCardsUpdated(uri);
  }

  @Override
  public void onOwnVCardRetrieved(String ownSipUri, byte[] ownAvatar) {
    // Without a phone number or SIP credentials the method returns at once, so even a received
    // avatar is not stored.
    if (ClientCommonApplication.getInstance().getUCConfiguration().getPhoneNumber() == null
        || !ClientCommonApplication.getInstance().getUCConfiguration().hasSipCredentials()) {
      return;
    }
    if (ownAvatar != null) {
      ClientCommonApplication.getInstance().getOwnAvatarManager().setOwnAvatar(ownAvatar);
    }
    // The expected SIP URI comes from the sipuri string resource, filled with the configured phone
    // number and domain. It is written back only when shouldUpdateOwnVCard says it differs.
    String newOwnSipUri = app.getString(
      R.string.sipuri,
      ClientCommonApplication.getInstance().getUCConfiguration().getPhoneNumber(),
      ClientCommonApplication.getInstance().getUCConfiguration().getDomain());
    if (shouldUpdateOwnVCard(ownSipUri, newOwnSipUri)) {
      updateOwnSipUri(newOwnSipUri);
    }

  }

  @Override
  public void onGroupChatRoomCreated(MultiUserChat multiChat, String conferenceId) {
    // The room is stored before the listener is notified, so a listener that calls getRoom with
    // this id finds it.
    roomMap.put(conferenceId, multiChat);
    if (groupChatListener != null) {
      groupChatListener.onGroupChatCreated(multiChat, conferenceId);
    }
  }

  /**
   * Works like onSubscribeRequested but adds the room id and uses the room confirmation action;
   * the invitation message is not passed on.
   */
  @Override
  public void onGroupChatInvitationReceived(String multiChatId, String inviterId, String message) {
    String contactName = getContactName(inviterId);

    Intent roomIntent = new Intent(app, DialogActivity.class);
    if (!contactName.equals("")) {
      roomIntent.putExtra("com.belrito.android.common.activity.EXTRA_CONTACT_NAME", contactName);
    }
    roomIntent.putExtra("com.belrito.android.common.activity.EXTRA_FROM", inviterId);
    roomIntent.putExtra("com.belrito.android.common.activity.EXTRA_ROOM", multiChatId);
    roomIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    roomIntent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ROOM_CONFIRMATION_DIALOG");
    app.startActivity(roomIntent);
  }

  @Override
  public void onAddressbookLoaded(Addressbook addressbook) {
    app.getXmppContactManager().loadAddressbook(addressbook);
  }

  /**
   * With no delay information the archive gets a null timestamp.
   */
  public void archiveMessageForRoom(Message message, String localUserId, boolean sent, String groupChatId) {
    xmppConnector.archiveMessageForRoom(message, localUserId, sent, groupChatId, null);
  }

  public void archiveMessageForRoom(Message message, String localUserId, boolean sent, String groupChatId,
                                    DelayInformation delayInformation) {

    // A null delay goes back through the four-argument overload, which also passes null; otherwise
    // the stamp from the delay information is archived.
    if (delayInformation == null) {
      archiveMessageForRoom(message, localUserId, sent, groupChatId);
    } else {
      xmppConnector.archiveMessageForRoom(message, localUserId, sent, groupChatId,
          delayInformation.getStamp());
    }
  }

  public void deleteMessagesForRoom(String room) {
    xmppConnector.deleteMessagesForRoom(room);
  }

  public void deleteRoom(String room) {
    xmppConnector.deleteRoom(room);
  }

  public ArrayList<DBMessage> getLocalRoomHistory(String id) {
    return xmppConnector.getLocalRoomHistory(id);
  }

  public ArrayList<String> getArchivedRooms() {
    return xmppConnector.getArchivedRooms();
  }

  /**
   * Returns true when both values are empty, or when the new value is non-empty and differs from
   * the old one. Examples: "sip:1@d" versus null gives true, "sip:1@d" versus "sip:1@d" gives
   * false, and an empty new value with a non-empty old one gives false, so a stored URI is never
   * cleared.
   */
  private boolean shouldUpdateOwnVCard(String ownSipUri, String newOwnSipUri) {
    return (TextUtils.isEmpty(newOwnSipUri) && TextUtils.isEmpty(ownSipUri))
        || (!TextUtils.isEmpty(newOwnSipUri) && !newOwnSipUri.equals(ownSipUri));
  }

  public void setTypingNotificationListener(INotificationListener l) {
    typingNotificationListener = l;
  }

  public INotificationListener getTypingNotificationListener() {
    return typingNotificationListener;
  }

  public Chat getActiveChat(String userId) {
    return xmppConnector.getActiveChat(userId);
  }

  public MultiUserChat getRoom(String roomId) {
    return roomMap.get(roomId);
  }

  public void editExtendedContact(ExtendedContact editedContact, Addressbook addressbook) {
    xmppConnector.editExtendedContact(editedContact, addressbook);
  }

  public void editGroup(Group editedGroup, Addressbook addressbook) {
    xmppConnector.editGroup(editedGroup, addressbook);
  }

  public int getCurrentUserStatus() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    // 100 is returned when no status has been saved yet.
    int status = prefs.getInt(xmppConnector.getCurrentUserStatusKey(), 100);
    return status;
  }

  public String getCurrentUserMessage() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    // An empty string is returned when no message has been saved yet.
    String currentStatus = prefs.getString(xmppConnector.getCurrentUserMessageKey(), "");
    return currentStatus;
  }

  public void ping() {
    xmppConnector.ping();
  }

}
