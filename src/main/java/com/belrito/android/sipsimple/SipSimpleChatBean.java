/*
 * Chat entry for a SIP SIMPLE conversation, keyed by the peer's SIP URI as session id and titled
 * with the contact's local name; the constructor reads that name, so contact must be non-null.
 */
package com.belrito.android.sipsimple;

import com.welmelin.android.common.bo.ChatBean;

public class SipSimpleChatBean extends ChatBean {
    
    private static final long serialVersionUID = 1L;
    
    protected SipSimpleContact contact;

    public SipSimpleChatBean(String sipUri, SipSimpleContact contact) {
        super();
        type = 3;
        sessionId = sipUri;
        title = contact.getLocalName();
        this.contact = contact;
    }

    public SipSimpleContact getContact() {
        return contact;
    }

    public void setContact(SipSimpleContact contact) {
        this.contact = contact;
    }
    
    /**
     * Equality and hash come only from the parent, so the contact field plays no part in either.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }
    
    @Override
    public int hashCode() {
        return super.hashCode();
    }
    
    @Override
    public String toString() {
        return "SipSimpleChatBean{" +
                "parent=" + super.toString() +
                "}";
    }
}
