/*
 * Mutable bean whose fields are strings stored exactly as given; nothing here parses or checks
 * them. Identity rests on userId alone, so two entries with the same id but different names or
 * presence are equal and collide in hash-based collections.
 */
package com.belrito.android.sipsimple;

/**
 * One SIP SIMPLE contact list entry as delivered by the native layer, which fills it through the
 * setters, and as stored by SipSimpleDBAdapter. Entries are equal when their user ids are equal.
 */
public class SipSimpleContactData {
    /**
     * The only key for equals and hashCode. Changing it while the object sits in a HashSet or
     * HashMap leaves it in the wrong bucket.
     */
    private String userId;

    private String userName;

    private String subscriptionType;

    private String presenceMode;

    private String presenceType;

    private String presenceResource;

    private String freeText;

    /**
     * Left out of toString, so log lines show every field except this one.
     */
    private String avatar;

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

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public String getPresenceMode() {
        return presenceMode;
    }

    public void setPresenceMode(String presenceMode) {
        this.presenceMode = presenceMode;
    }

    public String getPresenceType() {
        return presenceType;
    }

    public void setPresenceType(String presenceType) {
        this.presenceType = presenceType;
    }

    public String getPresenceResource() {
        return presenceResource;
    }

    public void setPresenceResource(String presenceResource) {
        this.presenceResource = presenceResource;
    }

    public String getFreeText() {
        return freeText;
    }

    public void setFreeText(String freeText) {
        this.freeText = freeText;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof lets a subclass instance compare equal to this class on userId.
        if (!(o instanceof SipSimpleContactData)) {
            return false;
        }
        SipSimpleContactData other = (SipSimpleContactData) o;
        // Two entries with null ids count as equal, which matches hashCode returning 0 for null.
        return userId == null ? other.userId == null : userId.equals(other.userId);
    }

    @Override
    public int hashCode() {
        return userId == null ? 0 : userId.hashCode();
    }

    @Override
    public String toString() {
        // Unset fields print as the text null, because string concatenation writes null that way.
        return "SipSimpleContactData{userId=" + userId + ", userName=" + userName
                + ", subscriptionType=" + subscriptionType + ", presenceMode=" + presenceMode
                + ", presenceType=" + presenceType + ", presenceResource=" + presenceResource
                + ", freeText=" + freeText + "}";
    }
}
