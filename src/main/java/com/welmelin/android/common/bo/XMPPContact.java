/*
 * Extends the shared Contact with XMPP data: a presence state, vCard, roster subscription type,
 * resource, geolocation and a temp flag. The presence state decides isOffline and is copied into
 * the inherited status field whenever it is set. compareTo orders a contact list with online,
 * subscribed contacts first, then by display name, which falls back from the name to the uri.
 */
package com.welmelin.android.common.bo;

import android.text.TextUtils;

import com.belrito.android.xmpp.GeoLocation;
import com.belrito.xmpp.android.core.XMPPVCard;
import com.belrito.xmpp.android.core.contacts.Contact;

public class XMPPContact extends Contact {
    
    /**
     * 0 means offline, as isOffline reads it; other values are stored unchecked.
     */
    protected int xmppPresenceState = 0;
    protected XMPPVCard vCard;
    protected String subscriptionType;
    
    /**
     * XMPP Subscription types
     */
    public static final String CONTACT_XMPPSUBSCRIPTIONTYPE_NONE	= "none";
    public static final String CONTACT_XMPPSUBSCRIPTIONTYPE_FROM	= "from";
    public static final String CONTACT_XMPPSUBSCRIPTIONTYPE_TO		= "to";
    public static final String CONTACT_XMPPSUBSCRIPTIONTYPE_BOTH	= "both";
    public static final String CONTACT_XMPPSUBSCRIPTIONTYPE_REMOVE	= "remove";
    
    private String resource;
    private GeoLocation geolocation;
    private boolean isTemp = false;

    public int getXmppPresenceState() {
        return xmppPresenceState;
    }
    public void setXmppPresenceState(int xmppPresenceState) {
        this.xmppPresenceState = xmppPresenceState;
        // Keeps the inherited status in step with the presence, so code reading status sees the
        // same value.
        this.status = xmppPresenceState;
    }
    
    public XMPPVCard getvCard() {
        return vCard;
    }
    public void setvCard(XMPPVCard vCard) {
        this.vCard = vCard;
    }
    
    @Override
    public boolean isOffline() {
        // presence state 0 means offline
        return xmppPresenceState == 0;
    }
    
    public boolean isSubscribed() {
    	// An empty or null type counts as subscribed, as do "to", "both", "remove" or any other
    	// text; only "none" and "from", in any letter case, count as unsubscribed.
    	return (TextUtils.isEmpty(subscriptionType) ||
    			!(CONTACT_XMPPSUBSCRIPTIONTYPE_NONE.equalsIgnoreCase(this.subscriptionType) ||
    					CONTACT_XMPPSUBSCRIPTIONTYPE_FROM.equalsIgnoreCase(this.subscriptionType)));
    }
    
    @Override
    public String getDisplayName() {
        // An empty or null name falls back to the uri.
        return !TextUtils.isEmpty(name) ? name : uri;
    }
    
    /**
     * Sorts the contact list
     */
    @Override
    public int compareTo(Object another) {
        // 1 is returned for an argument that is not an XMPPContact, placing it after this one.
        int cto = 1;
        if (another instanceof XMPPContact) {
            XMPPContact xmppContact = (XMPPContact) another;
            if (uri != null && uri.equals(xmppContact.uri)) {
                return 0;
            }
            // Compare the presence
            boolean left = this.isOffline();
            // An unsubscribed contact is ranked with the offline ones, so both land in the lower
            // group.
            if (!this.isSubscribed()) {
            	left = true;
            }
            boolean right = xmppContact.isOffline();
            if (!xmppContact.isSubscribed()) {
            	right = true;
            }
            if (left == right) {
                // Sorting alphabetically case insensitive
                String thisTitle = this.getDisplayName();
                String compareTitle = xmppContact.getDisplayName();
                // Within a group, names compare case-insensitively, with case-sensitive order used
                // only to split ties.
                cto = thisTitle.compareToIgnoreCase(compareTitle);
                if (cto == 0) {
                    cto = thisTitle.compareTo(compareTitle);
                }
            } else if (!left  && right) {
                cto = -1;
            }
        }
        return cto;
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("XMPPContact [URI=");
        builder.append(uri);
        builder.append(", sipuri=");
        builder.append(sipUri);
        builder.append(", name=");
        builder.append(name);
        builder.append(", status=");
        builder.append(status);
        builder.append(", subscriptionType=");
        builder.append(subscriptionType);
        builder.append(", xmppPresenceState=");
        builder.append(xmppPresenceState);
        builder.append("]");
        return builder.toString();
    }
    
    /**
     * Getter for XMPP subscriptionType.
     *
     * @return subscriptionType XMPP subscription type
     */
    public String getSubscriptionType() {
        return subscriptionType;
    }

    /**
     * Setter for XMPP subscriptionType.
     *
     * @param subscriptionType XMPP subscription type
     */
    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }
    
    /**
     * Setter for XMPP Resource.
     *
     * @param resource XMPP resource
     */
    public void setResource(String resource) {
        this.resource = resource;
    }
    
    /**
     * Getter for XMPP Resource.
     *
     * @return XMPP resource
     */
    public String getResource() {
        return resource;
    }
    
    /**
     * Setter for XMPP Geolocation.
     *
     * @param geolocation XMPP Geolocation
     */
    public void setGeolocation(GeoLocation geolocation) {
        this.geolocation = geolocation;
    }
    
    /**
     * Getter for XMPP Geolocation.
     *
     * @return XMPP Geolocation
     */
    public GeoLocation getLatestGeolocation() {
        return geolocation;
    }
    
    @Override
    public boolean isTemp() {
        // Returns the value set through setTemp, false by default.
        return isTemp;
    }
    
    public void setTemp(boolean isTemp) {
        this.isTemp = isTemp;
    }
}
