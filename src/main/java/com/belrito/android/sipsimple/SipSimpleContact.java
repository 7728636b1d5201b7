/*
 * Contact model for a SIP SIMPLE buddy, built in one of two ways. Contact data, stored or
 * received, fills the name, note, subscription type and presence. A bare user id sets the
 * subscription type to unknown and leaves presence empty. Status is derived from the presence mode
 * each time presence is set, and the display name falls back to the user id.
 */
package com.belrito.android.sipsimple;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.welmelin.android.common.util.StatusUtils;

public class SipSimpleContact extends Contact {
	
	/**
	 * Subscription type values; the user-id constructor assigns UNKNOWN.
	 */
	public static final String CONTACT_SIP_SIMPLE_SUBSCRIPTIONTYPE_BLOCKED = "blocked";
	public static final String CONTACT_SIP_SIMPLE_SUBSCRIPTIONTYPE_BOTH = "both";
	public static final String CONTACT_SIP_SIMPLE_SUBSCRIPTIONTYPE_FAILED = "failed";
	public static final String CONTACT_SIP_SIMPLE_SUBSCRIPTIONTYPE_FROM = "from";
	public static final String CONTACT_SIP_SIMPLE_SUBSCRIPTIONTYPE_NONE = "none";
	public static final String CONTACT_SIP_SIMPLE_SUBSCRIPTIONTYPE_REMOVE = "remove";
	public static final String CONTACT_SIP_SIMPLE_SUBSCRIPTIONTYPE_TO = "to";
	public static final String CONTACT_SIP_SIMPLE_SUBSCRIPTIONTYPE_UNKNOWN = "unknown";
	
	protected String subscriptionType;
	
    protected SipSimplePresence sipSimplePresence;
    private Drawable avatarDrawable;

    public SipSimpleContact() {
        super();
    }

	public SipSimpleContact(final SipSimpleContactData data) {
		this.uri = data.getUserId();
		this.sipUri = data.getUserId();
		this.subscriptionType = data.getSubscriptionType();
		this.name = data.getUserName();
        // Presence is built first because setStatus below maps its mode to the contact status.
        sipSimplePresence = new SipSimplePresence(data);
        note = data.getFreeText();
        setStatus(StatusUtils.getSipSimpleContactStatus(sipSimplePresence.getPresenceMode()));
	}
	
	/**
	 * Presence stays null here, so getPresence returns null until updatePresence is called.
	 */
	public SipSimpleContact(final String userId) {
        this.uri = userId;
		this.sipUri = userId;
    	this.subscriptionType = CONTACT_SIP_SIMPLE_SUBSCRIPTIONTYPE_UNKNOWN;
	}
	
	@Override
    public String getDisplayName() {
	    // A null or empty name yields the URI passed through stripSipUri.
	    return TextUtils.isEmpty(name) ? SipSimpleUtils.stripSipUri(uri) : name;
	}
	
    public void updatePresence(final SipSimplePresence sipSimplePresence) {
        this.sipSimplePresence = sipSimplePresence;
        setStatus(StatusUtils.getSipSimpleContactStatus(sipSimplePresence.getPresenceMode()));
    }
    
    public SipSimplePresence getPresence() {
        return sipSimplePresence;
    }
    
    public Drawable getAvatarDrawable() {
        return avatarDrawable;
    }
    
    public void setAvatarDrawable(final Drawable avatarDrawable) {
        this.avatarDrawable = avatarDrawable;
    }
}
