/*
 * Value holder for one participant row: contact URI, display name, and presence_id, which
 * ParticipantAdapter passes to setImageResource as the presence icon.
 */
package com.belrito.android.xmpp;

public class ParticipantData {

    public String contactUri;

    public String contactname;

    public int presence_id;

    public ParticipantData(String uri, int presence_id, String contactname) {
        this.contactUri = uri;
        this.contactname = contactname;
        this.presence_id = presence_id;
    }

    public String getContactUri() {
        return contactUri;
    }

    public int getPresenceId() {
        return presence_id;
    }

    public String getContactName() {
        return contactname;
    }

}
