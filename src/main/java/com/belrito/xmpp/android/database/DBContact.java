/*
 * Plain mutable holder for one roster row, filled and read field by field through setters and
 * getters with no checks, so every field stays null until it is set.
 */
package com.belrito.xmpp.android.database;

/**
 * One stored roster entry. The type is the subscription type ("none", "to", "from", "both").
 */
public class DBContact {

    private String userId;
    private String userName;
    private String status;
    /**
     * Holds the subscription string as given; nothing here limits it to the four values named
     * above.
     */
    private String type;
    private String sipUri;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSipUri() {
        return sipUri;
    }

    public void setSipUri(String sipUri) {
        this.sipUri = sipUri;
    }
}
