/*
 * Plain mutable holder for one stored chat message, filled and read through accessors without
 * checks, so strings stay null and numbers zero until set.
 */
package com.belrito.xmpp.android.database;

/**
 * One stored chat message. deliveryStatus: 0 = sent, 1 = delivered, 2 = read.
 */
public class DBMessage {

    private String userId;
    private boolean received;
    private String message;
    /**
     * Delivered and displayed notices name a message by its packet id, so this value is what ties
     * them to the row.
     */
    private String packetId;
    private long archivedTime;
    /**
     * Only 0, 1 and 2 have a meaning; the setter accepts any int.
     */
    private int deliveryStatus;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isReceived() {
        return received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public long getArchivedTime() {
        return archivedTime;
    }

    public void setArchivedTime(long archivedTime) {
        this.archivedTime = archivedTime;
    }

    public int getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(int deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }
}
