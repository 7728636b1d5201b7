/*
 * Mutable holder filled through setters. Its fields start as null and false until set, and nothing
 * here checks their values.
 */
package com.belrito.android.xmpp;

/**
 * One online resource of a contact: the resource part of its full JID, whether that client
 * supports group chat, and the last geolocation it published.
 */
public class FullJIDInfo {

    private String fullJID;
    private boolean groupChatSupported;
    private GeoLocation geolocation;

    public String getFullJID() {
        return fullJID;
    }

    public void setFullJID(String fullJID) {
        this.fullJID = fullJID;
    }

    public void setGroupChatSupported(boolean groupChatSupported) {
        this.groupChatSupported = groupChatSupported;
    }

    public void setGeolocation(GeoLocation geolocation) {
        this.geolocation = geolocation;
    }
}
