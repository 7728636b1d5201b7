/*
 * A value object for one presence update passed between native code and the manager: a user id,
 * presence mode, type and resource text, a free-text message and a base64 avatar. The manager
 * fills and sends one with sendPresence and reads incoming ones in presenceChanged.
 */
package com.belrito.android.sipsimple;

public class SipSimplePresence {
    private String userId;

    private String presenceMode;

    private String presenceType;

    private String presenceResource;

    private String freeText;

    private String avatar;

    /**
     * Copies the presence fields from contact data; the avatar is not copied and stays null.
     */
    public SipSimplePresence(SipSimpleContactData sipSimpleContactData) {
        super();
        this.userId = sipSimpleContactData.getUserId();
        this.presenceMode = sipSimpleContactData.getPresenceMode();
        this.presenceType = sipSimpleContactData.getPresenceType();
        this.presenceResource = sipSimpleContactData.getPresenceResource();
        this.freeText = sipSimpleContactData.getFreeText();
    }

    public SipSimplePresence() {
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

}
