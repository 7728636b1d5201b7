/*
 * Holds the process-wide chat state behind a lazily created singleton: a list of ChatBeans looked
 * up by session id, the chat on screen, and an ordered set of session ids for the notification.
 * Lookups and creators lock chatList, so a find-then-add cannot list the same session twice; the
 * notification queue has its own lock. Each change to what the chat tab shows ends in
 * notifyChatChanged, with the changed chat or null for the whole list. Stored messages are
 * announced through the history listeners, while storage and rooms themselves belong to
 * XmppManager.
 */
package com.welmelin.android.common.chat;

import android.content.Context;

import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.sipsimple.SipSimpleChatBean;
import com.belrito.android.sipsimple.SipSimpleContact;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.RoomPacketListener;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.bo.ChatBean;
import com.welmelin.android.common.bo.GroupChatBean;
import com.welmelin.android.common.bo.SingleChatBean;
import com.welmelin.android.common.module.OnChatHistoryChangedEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * The application's one chat list (single, group and SIP SIMPLE chats), the chat shown on screen,
 * the unread state and the queue of chats waiting in the message notification. The list given by
 * getChatList is the live list that the chat tab shows.
 */
public class MockMSRPChatManager {

    private static final String TAG = Log.getTagClient(MockMSRPChatManager.class);

    /**
     * Created on the first getInstance and kept for the process; getInstance is synchronized so
     * two threads cannot build two managers.
     */
    private static MockMSRPChatManager instance;

    /**
     * Guarded by synchronized(chatList) everywhere in this class; holders of the list from
     * getChatList should hold the same lock while iterating.
     */
    private final List<ChatBean> chatList = new ArrayList<ChatBean>();

    /**
     * Copy-on-write lists let a listener remove itself during a notification without breaking the
     * loop and need no lock; addIfAbsent keeps each listener once.
     */
    private final CopyOnWriteArrayList<OnChatBeanDataChangedEventListener> chatModificationListeners = new CopyOnWriteArrayList<OnChatBeanDataChangedEventListener>();

    private final CopyOnWriteArrayList<OnChatHistoryChangedEventListener> chatHistoryChangedListeners = new CopyOnWriteArrayList<OnChatHistoryChangedEventListener>();

    /**
     * Session ids of the chats in the message notification, oldest first, each once.
     */
    private final List<String> notificationUris = new ArrayList<String>();

    /**
     * Volatile, so the UI thread and message threads see the latest current chat without locking;
     * it is only read or replaced whole.
     */
    private volatile ChatBean currentChat;

    private MockMSRPChatManager() {
    }

    public static synchronized MockMSRPChatManager getInstance() {
        if (instance == null) {
            instance = new MockMSRPChatManager();
        }
        return instance;
    }

    public List<ChatBean> getChatList() {
        return chatList;
    }

    /**
     * Sorts by ChatBean's own compareTo, under the list lock so no add interleaves with the sort.
     */
    public void sortChats() {
        synchronized (chatList) {
            Collections.sort(chatList);
        }
    }

    /**
     * Rebuilds the list after sign-in: a single chat for every XMPP contact with stored history and
     * a group chat for every archived room. Chats already in the list are kept.
     */
    public void initChatList() {
        Log.started(TAG, "initChatList()#started");
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        XmppManager xmppManager = app.getXmppManager();
        for (Contact contact : app.getXmppContactManager().getXMPPContacts()) {
            // Skips contacts already listed, so a second initChatList adds nothing new; a contact
            // without stored history gets no chat.
            if (findChat(contact.getUri()) == null) {
                List<DBMessage> history = xmppManager.loadMessages(contact.getUri());
                if (history != null && !history.isEmpty()) {
                    ChatBean chatBean = new SingleChatBean(contact, null);
                    setLastMessage(chatBean, history);
                    addChat(chatBean);
                }
            }
        }
        for (String room : xmppManager.getArchivedRooms()) {
            if (findChat(room) == null) {
                // Rooms are listed even when their local history is empty; setLastMessage then
                // leaves the last message unset.
                ChatBean chatBean = new GroupChatBean(room, null);
                setLastMessage(chatBean, xmppManager.getLocalRoomHistory(room));
                addChat(chatBean);
            }
        }
        // One list-wide notification after all additions, rather than one per chat.
        notifyChatChanged();
        Log.finished(TAG, "initChatList()#finished   size=" + chatList.size());
    }

    private void setLastMessage(ChatBean chatBean, List<DBMessage> history) {
        if (history != null && !history.isEmpty()) {
            // The last element of the history is used as the latest message. Its body becomes the
            // preview, and its archived time, a millisecond value handed to Date, becomes the
            // timestamp.
            DBMessage last = history.get(history.size() - 1);
            chatBean.setLastMessage(last.getMessage());
            chatBean.setLastMessageTime(new Date(last.getArchivedTime()));
        }
    }

    private void addChat(ChatBean chatBean) {
        synchronized (chatList) {
            chatList.add(chatBean);
        }
    }

    /**
     * Linear scan by exact, case-sensitive session id; a null uri returns null without locking. It
     * is re-entered from methods that already hold the list lock, which Java's monitors allow.
     */
    private ChatBean findChat(String uri) {
        if (uri != null) {
            synchronized (chatList) {
                for (ChatBean chatBean : chatList) {
                    if (uri.equals(chatBean.getSessionId())) {
                        return chatBean;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds the chat whose session id is the uri: a contact's XMPP uri, a SIP SIMPLE uri or a room
     * JID. A room that XmppManager has created or joined gets its group chat here: a new one, or
     * the listed one attached to the room when it holds another room or none.
     */
    public ChatBean findChatByXmppUri(String uri) {
        ChatBean chatBean;
        boolean added = false;
        synchronized (chatList) {
            chatBean = findChat(uri);
            // A listed single or SIP SIMPLE chat is returned as it is; only a missing chat or a
            // group chat may need a room from XmppManager.
            if (uri != null && (chatBean == null || chatBean instanceof GroupChatBean)) {
                MultiUserChat room = ClientCommonApplication.getInstance().getXmppManager().getRoom(uri);
                if (room != null) {
                    // Smack keeps the room JID in lower case, and the chat is keyed by it.
                    if (chatBean == null) {
                        // For example, an upper-case uri misses the first lookup but finds the
                        // chat listed under the lower-case room JID.
                        chatBean = findChat(room.getRoom());
                    }
                    if (chatBean == null) {
                        GroupChatBean groupChatBean = new GroupChatBean(room, room.getRoom());
                        groupChatBean.initListeners();
                        chatList.add(groupChatBean);
                        chatBean = groupChatBean;
                        added = true;
                    } else if (((GroupChatBean) chatBean).getRoom() != room) {
                        ((GroupChatBean) chatBean).updateRoom(room, new RoomPacketListener(room));
                    }
                }
            }
        }
        // The notification runs outside the lock, so listeners calling back into the manager do
        // not run while chatList is held; only a newly listed chat triggers it.
        if (added) {
            notifyChatChanged(chatBean);
        }
        return chatBean;
    }

    public ChatBean findChatBySipUri(String sipUri) {
        ChatBean chatBean = findChat(sipUri);
        // A listed chat of another kind under the same uri counts as not found, as does no chat at
        // all.
        return chatBean instanceof SipSimpleChatBean ? chatBean : null;
    }

    /**
     * Returns the contact's single chat, made and listed if there is none. A given XMPP chat is
     * kept by a chat that has none yet.
     */
    public ChatBean createChatBean(Contact contact, Chat chat) {
        ChatBean chatBean;
        synchronized (chatList) {
            // Lookup and add happen under one lock, so two threads creating the chat for the same
            // contact get the same bean.
            chatBean = findChat(contact.getUri());
            if (chatBean == null) {
                chatBean = new SingleChatBean(contact, chat);
                chatList.add(chatBean);
            } else if (chat != null && chatBean.getChat() == null) {
                chatBean.setChat(chat);
            }
        }
        // Listeners hear about the chat even when it already existed unchanged.
        notifyChatChanged(chatBean);
        return chatBean;
    }

    /**
     * The chat with the contact, for the contact card; null when there is no contact.
     */
    public ChatBean retrieveContactChat(Context context, Contact contact, Chat chat) {
        return contact == null ? null : createChatBean(contact, chat);
    }

    public ChatBean createSipSimpleChatBean(SipSimpleContact contact) {
        ChatBean chatBean;
        synchronized (chatList) {
            // Uses findChatBySipUri, so an XMPP chat listed under the same uri does not stop a SIP
            // SIMPLE chat from being added beside it.
            chatBean = findChatBySipUri(contact.getUri());
            if (chatBean == null) {
                chatBean = new SipSimpleChatBean(contact.getUri(), contact);
                chatList.add(chatBean);
            }
        }
        notifyChatChanged(chatBean);
        return chatBean;
    }

    /**
     * Removes the chat from the list with its notification entry.
     */
    public void closeChat(ChatBean chatBean) {
        // remove relies on ChatBean's equals; for a chat that is not listed, the list stays
        // unchanged but the steps below still run.
        synchronized (chatList) {
            chatList.remove(chatBean);
        }
        removeNotificationUri(chatBean.getSessionId());
        // Compares identity, so only the same bean object clears the current chat.
        if (chatBean == currentChat) {
            currentChat = null;
        }
        notifyChatChanged(chatBean);
    }

    /**
     * Closes the single or SIP SIMPLE chats with a removed contact: its uri and, for an address
     * book contact, each of its JIDs.
     */
    public void closeContactChat(Context context, Contact contact) {
        List<String> uris = new ArrayList<String>();
        uris.add(contact.getUri());
        if (contact instanceof ExtendedContact) {
            // An address book contact may own several JIDs, and each may key a chat of its own.
            uris.addAll(((ExtendedContact) contact).getJidList());
        }
        for (String uri : uris) {
            ChatBean chatBean = findChat(uri);
            // Group chats with the same id are left alone, and a null result fails both instanceof
            // checks.
            if (chatBean instanceof SingleChatBean || chatBean instanceof SipSimpleChatBean) {
                closeChat(chatBean);
            }
        }
    }

    /**
     * Leaves the room, forgets it and its stored messages, and removes the chat from the list.
     */
    public void removeGroupChat(Context context, ChatBean chatBean) {
        // Callers must pass a group chat; any other ChatBean fails this cast.
        GroupChatBean groupChatBean = (GroupChatBean) chatBean;
        groupChatBean.leaveRoom();
        groupChatBean.clearRoomInfo();
        XmppManager xmppManager = ClientCommonApplication.getInstance().getXmppManager();
        // Stored messages and the room record are deleted before closeChat, which unlists the chat
        // and notifies listeners last.
        xmppManager.deleteMessagesForRoom(chatBean.getSessionId());
        xmppManager.deleteRoom(chatBean.getSessionId());
        closeChat(chatBean);
    }

    public ChatBean getCurrentChat() {
        return currentChat;
    }

    public void setCurrentChat(ChatBean chatBean) {
        currentChat = chatBean;
    }

    /**
     * No chat is on screen any more; messages count as unread until a chat is set again.
     */
    public void releaseChat() {
        currentChat = null;
    }

    public List<DBMessage> getChatHistory(ChatBean chatBean) {
        // Three stores are used. SIP SIMPLE history comes from the SIP manager, group chats from
        // local room history, and every other chat, single chats included, from XmppManager by
        // session id.
        if (chatBean instanceof SipSimpleChatBean) {
            return ClientCommonApplication.getInstance().getSipSimpleManager().getContactHistory(chatBean.getSessionId());
        } else if (chatBean instanceof GroupChatBean) {
            return getChatRoomHistory(chatBean);
        }
        return ClientCommonApplication.getInstance().getXmppManager().loadMessages(chatBean.getSessionId());
    }

    public List<DBMessage> getChatRoomHistory(ChatBean chatBean) {
        return ClientCommonApplication.getInstance().getXmppManager().getLocalRoomHistory(chatBean.getSessionId());
    }

    /**
     * Drops what the manager holds for the chat's messages: its unread count and its notification
     * entry. The stored messages are deleted by the caller.
     */
    public void clearHistory(ChatBean chatBean) {
        chatBean.clearNewMessageCount();
        removeNotificationUri(chatBean.getSessionId());
        notifyChatChanged(chatBean);
    }

    /**
     * Stores a single chat message, received from or sent to the uri, and returns it.
     */
    public DBMessage addChatRecordNoNotify(String uri, boolean received, String message) {
        // The Smack chat Message only carries the data: from is the uri for a received message, to
        // is the uri for a sent one, and the body is the text.
        Message m = new Message();
        m.setType(Message.Type.chat);
        m.setBody(message);
        if (received) {
            m.setFrom(uri);
        } else {
            m.setTo(uri);
        }
        return ClientCommonApplication.getInstance().getXmppManager().createMessage(m, uri, received);
    }

    /**
     * Stores the message and hands it to the history listeners.
     */
    public void addChatRecord(String uri, boolean received, String message) {
        DBMessage dbMessage = addChatRecordNoNotify(uri, received, message);
        // findChat returns null when no chat is listed for the uri, and listeners then get null as
        // the chat.
        notifyChatHistoryChanged(findChat(uri), dbMessage);
    }

    public void markAllChatsAsRead() {
        // The two locks are taken one after the other, never nested.
        synchronized (chatList) {
            for (ChatBean chatBean : chatList) {
                chatBean.clearNewMessageCount();
            }
        }
        synchronized (notificationUris) {
            notificationUris.clear();
        }
        notifyChatChanged();
    }

    public boolean haveMsgNotRead() {
        synchronized (chatList) {
            for (ChatBean chatBean : chatList) {
                if (chatBean.getNewMessageCount() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addNotificationUri(String uri) {
        synchronized (notificationUris) {
            // contains keeps each session id once, so a chat keeps its first place in the queue
            // when more messages arrive; adding a, b, a leaves [a, b].
            if (!notificationUris.contains(uri)) {
                notificationUris.add(uri);
            }
        }
    }

    public void removeNotificationUri(String uri) {
        synchronized (notificationUris) {
            // Removing an id that is not queued does nothing.
            notificationUris.remove(uri);
        }
    }

    /**
     * The oldest chat waiting in the notification, or null.
     */
    public String getNextNotificationUri() {
        synchronized (notificationUris) {
            return notificationUris.isEmpty() ? null : notificationUris.get(0);
        }
    }

    public int getNotificationUrisSize() {
        synchronized (notificationUris) {
            return notificationUris.size();
        }
    }

    public void addChatModificationListener(OnChatBeanDataChangedEventListener listener) {
        chatModificationListeners.addIfAbsent(listener);
    }

    public void removeChatModificationListener(OnChatBeanDataChangedEventListener listener) {
        chatModificationListeners.remove(listener);
    }

    public void addChatHistoryChangedListener(OnChatHistoryChangedEventListener listener) {
        chatHistoryChangedListeners.addIfAbsent(listener);
    }

    public void removeChatHistoryChangedListener(OnChatHistoryChangedEventListener listener) {
        chatHistoryChangedListeners.remove(listener);
    }

    public void notifyChatChanged() {
        notifyChatChanged(null);
    }

    public void notifyChatChanged(ChatBean chatBean) {
        // Runs on the caller's thread; a null chat means the whole list changed.
        for (OnChatBeanDataChangedEventListener listener : chatModificationListeners) {
            listener.onChatBeanDataChanged(chatBean);
        }
    }

    public void notifyChatHistoryChanged(ChatBean chatBean, DBMessage dbMessage) {
        for (OnChatHistoryChangedEventListener listener : chatHistoryChangedListeners) {
            listener.onChatHistoryChanged(chatBean, dbMessage);
        }
    }

    /**
     * The XMPP connection is gone: the chats stay listed, without their XMPP chats and rooms.
     */
    public void clearChats() {
        synchronized (chatList) {
            for (ChatBean chatBean : chatList) {
                // setChat(null) applies to every kind of chat; group chats also drop their room
                // info.
                chatBean.setChat(null);
                if (chatBean instanceof GroupChatBean) {
                    ((GroupChatBean) chatBean).clearRoomInfo();
                }
            }
        }
        notifyChatChanged();
    }

    /**
     * Sign-in or sign-out: empties the list, the current chat and the notification queue.
     */
    public void clear() {
        synchronized (chatList) {
            for (ChatBean chatBean : chatList) {
                // Room info is cleared before the beans are dropped, so no group chat keeps room
                // state after leaving the list.
                if (chatBean instanceof GroupChatBean) {
                    ((GroupChatBean) chatBean).clearRoomInfo();
                }
            }
            chatList.clear();
        }
        currentChat = null;
        synchronized (notificationUris) {
            notificationUris.clear();
        }
        notifyChatChanged();
    }
}
