/*
 * Keeps the SIP SIMPLE contact list, contact presence, per-user message history and the user's own
 * presence, linking native methods to the app's contact, chat and notification managers. Native
 * callbacks write raw entries into tempdata. loadSipSimpleContacts then rebuilds the contacts list
 * and contactsMap from tempdata, sorts the list and tells the contact manager. Most changes to
 * these three collections happen while holding contactsMap's monitor. The own status and message
 * are saved in default SharedPreferences under keys built from the SIP user name, and setPresence
 * sends them through sendPresence with the cached own avatar.
 */
package com.belrito.android.sipsimple;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.R;
import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.contacts.ContactInfo;
import com.belrito.android.common.contacts.ContactsData;
import com.belrito.android.common.listener.ScreenStateListener;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.belrito.xmpp.android.database.DBMessage;
import com.welmelin.android.common.bo.ChatBean;
import com.welmelin.android.common.chat.MockMSRPChatManager;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.StatusUtils;
import com.welmelin.android.common.xsi.XsiRequestManager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.jivesoftware.smack.util.StringUtils;

public class SipSimpleManager implements ISipSimpleEventsListener,
        ScreenStateListener {

    /**
     * Singleton, created lazily by getInstance; the private constructor also assigns it.
     */
    private static SipSimpleManager instance;

    /**
     * Raw contact entries from native callbacks, and the source that loadSipSimpleContacts
     * rebuilds the visible contacts from. remove and contains here go through
     * SipSimpleContactData's equals.
     */
    private ArrayList<SipSimpleContactData> tempdata = new ArrayList<SipSimpleContactData>();

    /**
     * Message history per user id or remote URI, in memory; sendMessage and onMessageReceived
     * append to it and clearHistory drops a user's list.
     */
    private HashMap<String, ArrayList<DBMessage>> history = new HashMap<String, ArrayList<DBMessage>>();

    private SipSimpleDBAdapter mDbHelper = new SipSimpleDBAdapter();

    private ArrayList<Contact> contacts = new ArrayList<Contact>();

    /**
     * Contacts by user id, and the monitor guarding tempdata, contacts and this map.
     */
    private HashMap<String, SipSimpleContact> contactsMap = new HashMap<String, SipSimpleContact>();

    /**
     * Decoded avatars by SIP URI; avatarByteHashmap holds the base64 text each one came from, so
     * the same text is not decoded twice.
     */
    private HashMap<String, Drawable> avatarHashmap = new HashMap<String, Drawable>();

    private HashMap<String, String> avatarByteHashmap = new HashMap<String, String>();

    /**
     * Own user avatar.
     */
    private String ownAvatar;

    private boolean isScreenOff = false;

    private SipSimpleManager() {
        instance = this;
    }

    public static SipSimpleManager getInstance() {
        // The second check inside the lock stops two threads that both saw null from each building
        // an instance.
        SipSimpleManager mgrInstance = instance;
        if (mgrInstance == null) {
            synchronized (SipSimpleManager.class) {
                mgrInstance = instance;
                if (mgrInstance == null) {
                    instance = mgrInstance = new SipSimpleManager();
                }
            }
        }
        return mgrInstance;
    }

    public ArrayList<Contact> getSipSimpleContacts() {
        return contacts;
    }

    /**
     * An empty list is first rebuilt from tempdata, which sorts it, and is then sorted again under
     * the lock.
     */
    public void sort() {
        if (contacts.isEmpty()) {
            loadSipSimpleContacts();
        }
        synchronized (contactsMap) {
            Collections.sort(contacts);
        }
    }

    /**
     * The native methods below are implemented in native code; the others here call them.
     */
    public native void subscribe();

    public native void unSubscribe();

    public native void sendSubscribe(String target);

    public native void sendUnsubscribe(String target);

    public native void addContact(String contactUri, String contactName);

    public native void editContact(String contactUri, String newName);

    public native void deleteContact(String contactUri);

    public native void replySubscribed(String remoteParty);

    public native void replyUnsubscribed(String remoteParty);

    public native void sendPresence(SipSimplePresence sipSimplePresence);

    public native void sendMessageNative(String to, String message);

    /**
     * Adds the outgoing message to history before handing it to native code and returns it so the
     * caller can show it. It is stamped with the local clock and marked as not received.
     */
    public DBMessage sendMessage(String to, String message) {
        DBMessage msg = new DBMessage();
        msg.setMessage(message);
        msg.setArchivedTime(System.currentTimeMillis());
        msg.setReceived(false);
        msg.setUserId(to);
        // Get or create the user's list, then put it back so a new list gets stored.
        ArrayList<DBMessage> arrayList = history.get(to);
        if (arrayList == null) {
            arrayList = new ArrayList<DBMessage>();
        }
        arrayList.add(msg);
        history.put(to, arrayList);
        this.sendMessageNative(to, message);
        return msg;
    }

    /**
     * Each tempdata entry becomes a new SipSimpleContact with its avatar taken from the cache or
     * decoded. Map entries are only put, never cleared, so keys of users gone from tempdata stay
     * in contactsMap. The contact manager is told after the lock is released.
     */
    public void loadSipSimpleContacts() {
        synchronized (contactsMap) {
            ArrayList<SipSimpleContact> temp = new ArrayList<SipSimpleContact>();
            for (SipSimpleContactData item : this.tempdata) {
                SipSimpleContact tempContact = new SipSimpleContact(item);
                Drawable avatar = createDrawableFromString(item.getAvatar(),
                        tempContact.getSipUri());
                tempContact.setAvatarDrawable(avatar);
                temp.add(tempContact);
                contactsMap.put(item.getUserId(), tempContact);
            }
            contacts.clear();
            contacts.addAll(temp);
            // sort
            Collections.sort(contacts);
        }
        ClientCommonApplication.getInstance()
                .getXmppContactManager().notifyContactDataChanged();
    }

    /**
     * Returns a shallow copy, so callers cannot change the stored list; an unknown user gets an
     * empty list.
     */
    public ArrayList<DBMessage> getContactHistory(String userId) {
        ArrayList<DBMessage> temp = history.get(userId);
        if (temp == null) {
            temp = new ArrayList<DBMessage>();
        }
        return (ArrayList<DBMessage>) temp.clone();
    }

    /**
     * Builds a probe entry carrying only the user id and checks it against tempdata through
     * equals.
     */
    public boolean isExistingContact(String userId) {
        SipSimpleContactData contactData = new SipSimpleContactData();
        contactData.setUserId(userId);
        return tempdata.contains(contactData);
    }

    /**
     * Looks in three places in turn: the map, then a tempdata entry with the same id, which is
     * turned into a contact with its avatar, and finally a bare contact built from the id. A found
     * or new contact is added to both list and map, and the list is not re-sorted. An empty or
     * null id skips the tempdata scan but still gets a bare contact.
     */
    public SipSimpleContact getSipSimpleContact(String userId) {
        SipSimpleContact sipChatBean = contactsMap.get(userId);

        // If the temp data contains the message data, then add to the contact
        // list
        if (sipChatBean == null && !TextUtils.isEmpty(userId)) {
            for (SipSimpleContactData item : tempdata) {
                if (userId.equals(item.getUserId())) {
                    sipChatBean = new SipSimpleContact(item);
                    Drawable avatar = createDrawableFromString(item.getAvatar(),
                            sipChatBean.getSipUri());
                    sipChatBean.setAvatarDrawable(avatar);
                    synchronized (contactsMap) {
                        contacts.add(sipChatBean);
                        contactsMap.put(item.getUserId(), sipChatBean);
                    }
                    ClientCommonApplication.getInstance()
                            .getXmppContactManager().notifyContactDataChanged();
                    break;
                }
            }
        }
        if (sipChatBean == null) {
            sipChatBean = new SipSimpleContact(userId);
            synchronized (contactsMap) {
                contacts.add(sipChatBean);
                contactsMap.put(userId, sipChatBean);
            }
            ClientCommonApplication.getInstance()
                    .getXmppContactManager().notifyContactDataChanged();
        }

        return sipChatBean;
    }

    /**
     * Opens the confirmation dialog for an incoming subscription request. FLAG_ACTIVITY_NEW_TASK
     * is needed because the activity is started from the application context. The name extra is
     * left out when the directory lookup finds nothing.
     */
    @Override
    public void onSubscribeRequested(String remoteParty) {
        String name = getContactName(remoteParty);
        Intent intentDialogActivity = new Intent(ClientCommonApplication
                .getInstance(), DialogActivity.class);
        if (!name.equals("")) {
            intentDialogActivity.putExtra(
                    "com.belrito.android.common.activity.EXTRA_CONTACT_NAME", name);
        }
        intentDialogActivity.putExtra("com.belrito.android.common.activity.EXTRA_FROM",
                remoteParty);
        intentDialogActivity.putExtra("com.belrito.android.common.activity.EXTRA_TYPE",
                1);
        intentDialogActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentDialogActivity
                .setAction("com.belrito.android.common.activity.ACTION_SHOW_CONFIRMATION_DIALOG");
        ClientCommonApplication.getInstance().startActivity(
                intentDialogActivity);
    }

    /**
     * Strips separators from the number, asks the XSI enterprise directory, and returns the
     * display name of the first enterprise contact, or "" when none is found.
     */
    private String getContactName(String contactNumber) {
        XsiRequestManager xsiRequestManager = new XsiRequestManager(
                ClientCommonApplication.getInstance());
        ContactsData contactData = xsiRequestManager
                .getContactInfoByNumber(PhoneNumberUtils
                        .stripSeparators(contactNumber));
        String contactName = "";
        if (contactData != null) {
            ArrayList<ContactInfo> contact = contactData
                    .getEnterpriseContacts();
            if (contact != null && !contact.isEmpty()) {
                contactName = contactData.getEnterpriseContacts().get(0)
                        .getDisplayName();
            }
        }
        return contactName;
    }

    /**
     * Returns the cached drawable when the text is empty or equals the text cached for this URI;
     * otherwise it decodes the base64 text and caches both. For example, text S for URI U is
     * decoded on the first call, and a second call with S returns the cached drawable. An empty
     * text for a URI never seen returns null. If decoding throws, the error is logged, null is
     * returned and the caches stay as they were.
     */
    private Drawable createDrawableFromString(String avatar, String userId) {
        Drawable avatarDrawable = null;
        if (TextUtils.isEmpty(avatar)
                || avatar.equals(avatarByteHashmap.get(userId))) {
            avatarDrawable = avatarHashmap.get(userId);
        } else {
            byte[] avatarbytes = StringUtils.decodeBase64(avatar);
            ByteArrayInputStream is = new ByteArrayInputStream(avatarbytes);
            try {
                avatarDrawable = Drawable.createFromStream(is, "avatar");
                avatarByteHashmap.put(userId, avatar);
                avatarHashmap.put(userId, avatarDrawable);
            } catch (Exception e) {
                Log
                        .e(Log.getTagClient(getClass()), "", e);
            }
        }
        return avatarDrawable;
    }

    @Override
    public void entriesAdded(SipSimpleContactData contactData) {
        Log.d("SipSimpleManager",
                contactData.toString());
        // tempContact is never stored; building it fills the avatar cache under its SIP URI so the
        // rebuild below can use it.
        SipSimpleContact tempContact = new SipSimpleContact(
                contactData);
        Drawable avatar = createDrawableFromString(contactData.getAvatar(),
                tempContact.getSipUri());
        tempContact.setAvatarDrawable(avatar);
        synchronized (contactsMap) {
            // Removing first replaces an equal entry instead of adding a duplicate.
            tempdata.remove(contactData);
            tempdata.add(contactData);
        }
        loadSipSimpleContacts();
    }

    @Override
    public void entriesDeleted(SipSimpleContactData contactData) {
        synchronized (contactsMap) {
            // The rebuild that follows does not remove this user's key from contactsMap.
            tempdata.remove(contactData);
        }
        loadSipSimpleContacts();
    }

    @Override
    public void entriesUpdated(SipSimpleContactData contactData) {
        // Same steps as entriesAdded: warm the avatar cache, replace the entry, rebuild.
        SipSimpleContact tempContact = new SipSimpleContact(
                contactData);
        Drawable avatar = createDrawableFromString(contactData.getAvatar(),
                tempContact.getSipUri());
        tempContact.setAvatarDrawable(avatar);
        synchronized (contactsMap) {
            tempdata.remove(contactData);
            tempdata.add(contactData);
        }
        loadSipSimpleContacts();
    }

    @Override
    public void presenceChanged(SipSimplePresence sipSimplePresence) {
        String presenceUserId = sipSimplePresence.getUserId();
        if (!TextUtils.isEmpty(presenceUserId)) {
            String remoteMessage = sipSimplePresence.getFreeText();
            // A presence whose user id names the own SIP user (the user part of the URI, compared
            // whole) counts as our own. Only other users reach the contact list branch.
            if (ContactUtils.getContactIndenty(presenceUserId).equals(ContactUtils.getContactIndenty(
                    ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName()))) {
                // It is my own information

                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(ClientCommonApplication
                                .getInstance());

                // Status codes follow setPresence: 3 is away, 5 is do-not-disturb.
                int sipSimpleContactStatus = StatusUtils
                        .getSipSimpleContactStatus(sipSimplePresence
                                .getPresenceMode());

                // The published status is the in-call status
                boolean isInCall = ClientCommonApplication.getInstance()
                        .getString(R.string.incall_status).equals(remoteMessage)
                        && sipSimpleContactStatus == 5;

                // The published status is away while this device is idle
                boolean isIdle = ClientCommonApplication.getInstance()
                        .getIdleStateManager().isIdle()
                        && sipSimpleContactStatus == 3;
                // When the published status is in-call or idle-away, it is not saved, so the
                // user's own saved status and message are not replaced; only the own presence is
                // refreshed.
                if (isInCall || isIdle) {
                    ClientCommonApplication.getInstance()
                            .getOwnPresenceManager().updateOwnPresence();

                } else {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString(this.getCurrentUserMessageKey(),
                            remoteMessage);
                    edit.putInt(this.getCurrentUserStatusKey(),
                            sipSimpleContactStatus);
                    edit.commit();
                    ClientCommonApplication.getInstance()
                            .getOwnPresenceManager().updateOwnPresence();
                }

            } else {

                // A presence from another user updates the matching tempdata entry, or adds one
                // with no name or avatar so later rebuilds keep it, and then updates or creates
                // the visible contact.
                boolean isUpdated = false;
                SipSimpleContact sipChatBean;
                synchronized (contactsMap) {
                    // First, Updated the data source
                    for (SipSimpleContactData item : this.tempdata) {
                        if (presenceUserId.equals(item.getUserId())) {
                            item.setFreeText(sipSimplePresence.getFreeText());
                            item
                                    .setPresenceMode(sipSimplePresence
                                            .getPresenceMode());
                            item.setPresenceResource(sipSimplePresence
                                    .getPresenceResource());
                            item.setPresenceType(sipSimplePresence
                                    .getPresenceType());
                            isUpdated = true;
                            break;
                        }
                    }
                    if (!isUpdated) {
                        SipSimpleContactData tempData = new SipSimpleContactData();
                        tempData.setUserId(presenceUserId);
                        tempData.setFreeText(sipSimplePresence.getFreeText());
                        tempData
                                .setPresenceMode(sipSimplePresence
                                        .getPresenceMode());
                        tempData.setPresenceResource(sipSimplePresence
                                .getPresenceResource());
                        tempData.setPresenceType(sipSimplePresence
                                .getPresenceType());
                        this.tempdata.add(tempData);
                    }

                    // Checks if already exists the entry.
                    sipChatBean = contactsMap.get(presenceUserId);

                    if (sipChatBean != null) {
                        sipChatBean.updatePresence(sipSimplePresence);
                    } else {
                        sipChatBean = new SipSimpleContact(presenceUserId);
                        sipChatBean.updatePresence(sipSimplePresence);
                        contacts.add(sipChatBean);
                        contactsMap.put(sipSimplePresence
                                .getUserId(), sipChatBean);
                    }
                    // Sorted under the lock because a new contact may have been appended.
                    Collections.sort(contacts);
                }

                ClientCommonApplication.getInstance()
                        .getXmppContactManager().notifyContactDataChanged();

                // Both the general change and the change for this contact are reported, outside
                // the lock.
                ClientCommonApplication.getInstance()
                        .getXmppContactManager()
                        .notifyContactChanged(sipChatBean);
            }
        }
    }

    /**
     * Unlike presenceChanged, the own-user test is a plain equals on the whole URI. For other
     * users only tempdata is changed, with no rebuild or notification, so the new avatar appears
     * at the next loadSipSimpleContacts. The own avatar is cached for later presence publishes and
     * its decoded bytes are passed to the own avatar manager.
     */
    @Override
    public void onAvatarChanged(String base64Image, String uri) {
        Log.d("SipSimpleManager",
                "onAvatarChanged uri: " + uri + " avatar(size):"
                        + base64Image.length());

        if (!ClientCommonApplication.getInstance().getUCConfiguration()
                .getSipUserName().equals(uri)) {

            boolean isUpdated = false;
            // First, Updated the data source
            for (SipSimpleContactData item : this.tempdata) {
                if (uri.equals(item.getUserId())) {
                    item.setAvatar(base64Image);
                    isUpdated = true;
                    break;
                }
            }
            if (!isUpdated) {
                SipSimpleContactData tempData = new SipSimpleContactData();
                tempData.setUserId(uri);
                tempData.setAvatar(base64Image);
                this.tempdata.add(tempData);
            }
        } else {
            ownAvatar = base64Image;
            ClientCommonApplication.getInstance().getOwnAvatarManager()
                    .setOwnAvatar(StringUtils.decodeBase64(ownAvatar));
        }
    }

    /**
     * Ignored unless the URI and message are non-empty and SIP SIMPLE is enabled. It finds or
     * creates the contact and the chat, appends the message to history, then marks the chat as
     * having a new message and notifies.
     */
    @Override
    public void onMessageReceived(String remoteUri, String message,
            int contentType, long timestamp) {
        if (!TextUtils.isEmpty(remoteUri)
                && ClientCommonApplication.getInstance().isSipSimpleEnabled()
                && !TextUtils.isEmpty(message)) {
            SipSimpleContact sipChatBean = contactsMap.get(remoteUri);
            if (sipChatBean == null) {
                // getSipSimpleContact has already put a new contact in the list and the map.
                sipChatBean = getSipSimpleContact(remoteUri);
                if (sipChatBean == null) {
                    return;
                }
                ClientCommonApplication.getInstance()
                        .getXmppContactManager().notifyContactDataChanged();
            }

            // Create chat if need.
            ChatBean chatBean = MockMSRPChatManager
                    .getInstance().findChatBySipUri(sipChatBean.getUri());
            if (chatBean == null) {
                chatBean = MockMSRPChatManager
                        .getInstance().createSipSimpleChatBean(sipChatBean);
                // A newly created chat notifies at once when the app runs in the background.
                if (chatBean != null
                        && ClientCommonApplication.getInstance()
                                .isAppRunAtBackground()) {
                    notifyChatMessage(sipChatBean);
                }
            }

            // Received messages keep the sender's timestamp, while sent ones use the local clock.
            DBMessage msg = new DBMessage();
            msg.setMessage(message);
            msg.setArchivedTime(timestamp);
            msg.setReceived(true);
            msg.setUserId(remoteUri);
            ArrayList<DBMessage> arrayList = history.get(remoteUri);
            if (arrayList == null) {
                arrayList = new ArrayList<DBMessage>();
            }
            arrayList.add(msg);
            history.put(remoteUri, arrayList);
            if (chatBean != null) {

                chatBean.setLastMessage(message);
                chatBean.setLastMessageTime(new Date());
                chatBean.setHaveNewMessage();
                MockMSRPChatManager.getInstance()
                        .notifyChatChanged();
                MockMSRPChatManager.getInstance()
                        .notifyChatHistoryChanged(chatBean, msg);
                notifyChatMessage(sipChatBean);
            }
        }
    }

    public void clearHistory(String remoteUri) {
        history.remove(remoteUri);
    }

    /**
     * A sound plays only when the current chat is a SIP SIMPLE chat and the screen is off or the
     * app is in the background. A notification shows when no SIP SIMPLE chat is current or the
     * current one is with another URI. For example, a message from B while the chat with A is open
     * gives a notification, and with the screen also off, a sound.
     */
    public void notifyChatMessage(SipSimpleContact sipChatBean) {
        SipSimpleChatBean scb = null;
        if (MockMSRPChatManager.getInstance().getCurrentChat() instanceof SipSimpleChatBean) {
            scb = (SipSimpleChatBean) MockMSRPChatManager.getInstance()
                    .getCurrentChat();

            // If the screen is off or the app is in the background, play the notify audio.
            PowerManager pm = (PowerManager) ClientCommonApplication
                    .getInstance().getSystemService(Context.POWER_SERVICE);
            if (!pm.isScreenOn()
                    || ClientCommonApplication.getInstance()
                            .isAppRunAtBackground()) {
                ClientCommonApplication.getInstance()
                        .getAppNotificationManager()
                        .playXMPPMessageSoundNotification();
            }
        }
        // If current chat is not the chat which has a new message, show a
        // notification.
        if (scb == null
                || !scb.getContact().getUri().equals(sipChatBean.getUri())) {
            ClientCommonApplication.getInstance().getAppNotificationManager()
                    .showXMPPMessageNotification(sipChatBean.getUri());
        }
    }

    /**
     * Each call returns a new empty instance.
     */
    public SipSimpleContactData getObjectContactData() {
        return new SipSimpleContactData();
    }

    public SipSimplePresence getObjectSipSimplePresense() {
        return new SipSimplePresence();
    }

    /**
     * Saves the status and message, then sends them; publishTempPresence sends without saving.
     */
    public void publishPresence(int status, String message) {
        saveNewPresence(status, message);
    }

    /**
     * Only stored; it goes out with the next setPresence.
     */
    public void updateOwnAvatar(String avatar) {
        ownAvatar = avatar;
    }

    private void saveNewPresence(int status, String message) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ClientCommonApplication
                        .getInstance());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(this.getCurrentUserMessageKey(), message);
        edit.putInt(this.getCurrentUserStatusKey(), status);
        edit.commit();
        setPresence(status, message);
    }

    /**
     * Maps status codes to presence text: 0 offline, 3 away, 5 do-not-disturb, 100 online. Any
     * other code leaves the mode unset, but the message and own avatar are still sent.
     */
    private void setPresence(int status, String message) {
        SipSimplePresence sipSimplePresence = new SipSimplePresence();
        sipSimplePresence.setFreeText(message);
        switch (status) {
        case 0:
            sipSimplePresence
                    .setPresenceMode(SipSimpleUserPresenceState.OFFLINE
                            .getAssociatedText());
            break;
        case 3:
            sipSimplePresence.setPresenceMode(SipSimpleUserPresenceState.AWAY
                    .getAssociatedText());
            break;
        case 5:
            sipSimplePresence.setPresenceMode(SipSimpleUserPresenceState.DND
                    .getAssociatedText());
            break;
        case 100:
            sipSimplePresence
                    .setPresenceMode(SipSimpleUserPresenceState.ONLINE
                            .getAssociatedText());
            break;
        default:
            break;
        }
        sipSimplePresence.setAvatar(ownAvatar);

        this.sendPresence(sipSimplePresence);
    }

    /**
     * Reverse of the mapping in setPresence: AWAY and IDLE both give 3, and OFFLINE, UNKNOWN and
     * null give 0.
     */
    private int getPresence(SipSimpleUserPresenceState newState) {
        int ret = 0;
        if (newState == SipSimpleUserPresenceState.AWAY
                || newState == SipSimpleUserPresenceState.IDLE) {
            ret = 3;
        } else if (newState == SipSimpleUserPresenceState.DND) {
            ret = 5;
        } else if (newState == SipSimpleUserPresenceState.ONLINE) {
            ret = 100;
        }
        return ret;
    }

    /**
     * Keys are prefixed with the SIP user name so each account keeps its own saved presence; user
     * "u1" gives "u1_key_status".
     */
    private String getCurrentUserStatusKey() {
        return ClientCommonApplication.getInstance().getUCConfiguration()
                .getSipUserName()
                + "_key_status";
    }

    public String getCurrentUserMessageKey() {
        return ClientCommonApplication.getInstance().getUCConfiguration()
                .getSipUserName()
                + "_key_message";
    }

    // Screen status listeners
    @Override
    public void onScreenOff() {
        // Subscriptions are dropped while the screen is off and renewed when it turns on, only
        // when SIP SIMPLE is enabled.
        if (ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
            String TAG = "SipSimplePresence";
            Log.d(TAG, "[idlePublish] unSubscribe ");
            isScreenOff = true;
            unSubscribe();
            Log.d(TAG, "[idlePublish] unSubscribe finished");
        }
    }

    @Override
    public void onScreenOn() {
        if (ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
            String TAG = "SipSimplePresence";
            Log.d(TAG, "[idlePublish] subscribe ");
            isScreenOff = false;
            subscribe();
            Log.d(TAG, "[idlePublish] subscribe finished");
        }
    }

    public int getCurrentUserStatus() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ClientCommonApplication
                        .getInstance());
        // 0, the offline code, is returned when nothing has been saved.
        int state = prefs.getInt(this.getCurrentUserStatusKey(), 0);
        return state;
    }

    public String getCurrentUserMessage() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ClientCommonApplication
                        .getInstance());
        String userMessage = prefs.getString(this.getCurrentUserMessageKey(),
                "");
        return userMessage;
    }

    /**
     * Marks every entry offline and clears resource and type but keeps free text, then rebuilds.
     * Calling loadSipSimpleContacts while holding contactsMap works because Java monitors are
     * reentrant.
     */
    public void clearPresnceInformation() {
        synchronized (contactsMap) {
            for (SipSimpleContactData sipSimpleContactData : tempdata) {
                sipSimpleContactData
                        .setPresenceMode(SipSimpleUserPresenceState.OFFLINE
                                .getAssociatedText());
                sipSimpleContactData.setPresenceResource("");
                sipSimpleContactData.setPresenceType("");
            }
            this.loadSipSimpleContacts();

            ClientCommonApplication.getInstance()
                    .getXmppContactManager().notifyContactDataChanged();
        }
    }

    public void publishTempPresence(int targetState,String freeText) {
        setPresence(targetState, freeText);
    }
}
