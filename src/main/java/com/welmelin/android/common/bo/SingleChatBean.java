/*
 * A ChatBean for one contact. The constructor fixes the type, sets the session id to the contact's
 * uri and the title to its display name, and the manager finds the chat by that session id.
 * isDifferentChat compares against the chat the manager marks as current, matching only another
 * single chat with the same session id.
 */
package com.welmelin.android.common.bo;

import com.belrito.xmpp.android.core.contacts.Contact;
import com.welmelin.android.common.chat.MockMSRPChatManager;

import org.jivesoftware.smack.Chat;

/**
 * One-to-one XMPP chat, keyed by the remote party's XMPP uri.
 */
public class SingleChatBean extends ChatBean {

    private static final long serialVersionUID = 1L;

    protected Contact         contact;

    public SingleChatBean(Contact contact, Chat chat) {
        this.type = SINGLE_CHAT;
        // The session id is taken once here, and setContact does not change it later, so the
        // manager still finds this chat under the first contact's uri.
        this.sessionId = contact.getUri();
        this.title = contact.getDisplayName();
        this.contact = contact;
        setChat(chat);
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    /**
     * Check if this chat is different than the chat opened in detail
     * @return
     */
    public boolean isDifferentChat() {
        ChatBean chatBean = MockMSRPChatManager.getInstance().getCurrentChat();
        return chatBean == null || !(chatBean instanceof SingleChatBean)
                || !sessionId.equals(chatBean.getSessionId());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SingleChatBean{");
        builder.append("parent=");
        builder.append(super.toString());
        builder.append(", contact=");
        builder.append(contact);
        builder.append("}");
        return builder.toString();
    }
}
