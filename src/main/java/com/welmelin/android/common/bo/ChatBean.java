/*
 * Holds the shared state of one chat session for list display: a session id that alone defines
 * identity, a title, the last message text and time, a chat type constant, an optional Smack Chat
 * and a counter of unseen messages. equals and hashCode use only the session id, so two beans with
 * the same id are interchangeable in sets and maps whatever their other fields hold. compareTo
 * orders chats for a list: unread chats first, then the newest last message first, then by session
 * id. Subclasses fill sessionId, title and type in their constructors.
 */
package com.welmelin.android.common.bo;

import java.io.Serializable;
import java.util.Date;

import org.jivesoftware.smack.Chat;

public abstract class ChatBean implements Serializable, Comparable {
    public static final int    SINGLE_CHAT      = 1;

    /**
     * Group chat
     */
    public static final int    GROUP_CHAT       = 2;

    /**
     * SIP SIMPLE Messaging
     */
    public static final int    SIPSIMPLE_CHAT   = 3;

    // Study the session id carefully!

    /**
     * Group chat - room JID <br>
     * XMPP/MSRP single chat - remote party's XMPP uri<br>
     * XSI chat - softswitch client generated chat id
     */
    protected String           sessionId;

    protected String           title;

    /**
     * Null means no message time is known; compareTo sorts such chats after dated ones.
     */
    protected Date             lastMessageTime;

    private String             lastMessage;

    /**
     * Defines the type of chat - BroadWorks (XMPP or MSRP) or XSI or SIPSIMPLE.
     * <ol>
     * <li>SINGLE_CHAT - single(one-to-one) chat session</li>
     * <li>GROUP_CHAT - group chat session</li>
     * <li>SIPSIMPLE_CHAT= SIP SIMPLE messaging</li>
     * </ol>
     */
    protected int              type             = SINGLE_CHAT;

    /**
     * Holds BroadWorks chat opened for receiving messages asynchronous
     */
    private Chat               chat;

    /**
     * Not yet viewed new messages counter.
     */
    protected int              newMessageCount  = 0;

    public String getSessionId() {
        return this.sessionId;
    }

    public String getLastMessage() {
        return this.lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Date getLastMessageTime() {
        return this.lastMessageTime;
    }

    public void setLastMessageTime(Date lastMessageDate) {
        this.lastMessageTime = lastMessageDate;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Returns BroadWorks xmpp chat if any
     * 
     * @return
     */
    public Chat getChat() {
        return this.chat;
    }

    /**
     * Sets the xmpp chat
     * 
     * @param chat
     */
    public void setChat(Chat chat) {
        this.chat = chat;
    }

    public int getNewMessageCount() {
        return newMessageCount;
    }

    /**
     * Each call adds one, and the count stays until clearNewMessageCount resets it to zero; any
     * value above zero moves the chat up in compareTo.
     */
    public void setHaveNewMessage() {
        this.newMessageCount++;
    }

    public void clearNewMessageCount() {
        this.newMessageCount = 0;
    }

    public int getChatType() {
        return this.type;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ChatBean{");
        builder.append("type=");
        builder.append(type);
        builder.append(", sessionId='");
        builder.append(sessionId);
        builder.append('\'');
        builder.append(", chat = ");
        builder.append(chat);
        builder.append("}");

        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Requires an exact class match, so a GroupChatBean never equals a bean of another
        // subclass even with the same session id.
        if (getClass() != o.getClass()) {
            return false;
        }
        ChatBean other = (ChatBean) o;
        if (sessionId == null) {
            if (other.sessionId != null) {
                return false;
            }
        } else if (!sessionId.equals(other.sessionId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null id hashes to 31 (31 * 1 + 0), which matches equals treating two null ids as
        // equal.
        result = prime * result + ((sessionId == null) ? 0 : sessionId.hashCode());
        return result;
    }

    /**
     * Sorts the chat list
     * 
     * @return
     */
    @Override
    public int compareTo(Object another) {
        // The default of 1 is returned for any argument that is not a ChatBean, placing it after
        // this one.
        int cto = 1;
        if (another instanceof ChatBean) {
            ChatBean chatBean = (ChatBean) another;
            // Equal session ids compare as 0, matching equals; a null id on this side skips this
            // check.
            if (sessionId != null && sessionId.equals(chatBean.sessionId)) {
                return 0;
            }

            // Unread state ranks first: a chat with one or more unseen messages sorts before one
            // with none, whatever their times.
            boolean left = this.newMessageCount > 0;
            boolean right = chatBean.newMessageCount > 0;
            if (left == right) {
                if (lastMessageTime == null && chatBean.lastMessageTime == null) {
                    // Sorting alphabetically case insensitive
                    String thisTitle = sessionId;
                    // When both times are null, the order falls back to session ids, compared
                    // case-insensitively first, with case-sensitive order breaking ties, e.g.
                    // "abc" before "Abd", and "Abc" before "abc".
                    String compareTitle = chatBean.sessionId;
                    cto = thisTitle.compareToIgnoreCase(compareTitle);
                    if (cto == 0) {
                        cto = thisTitle.compareTo(compareTitle);
                    }
                } else if (lastMessageTime == null) {
                    return 1;
                } else if (chatBean.lastMessageTime == null) {
                    return -1;
                } else {
                    // Negated so the later time sorts first, e.g. 10:05 before 09:30.
                    return -lastMessageTime.compareTo(chatBean.lastMessageTime);
                }
            } else {
                // Having new
                return left ? -1 : 1;
            }
        }
        return cto;
    }
}
