/*
 * Handles message-event notices from Smack: delivered and displayed notices update the stored
 * message by its packet id, while composing and cancelled notices are only logged. Each database
 * update opens its own ChatDbAdapter and closes it straight after, so no adapter is held between
 * notices.
 */
package com.belrito.xmpp.android.core.util;

import android.content.Context;

import com.belrito.xmpp.android.database.ChatDbAdapter;
import com.belrito.xmpp.android.logger.Logger;

import org.jivesoftware.smackx.DefaultMessageEventRequestListener;
import org.jivesoftware.smackx.MessageEventNotificationListener;

/**
 * Message events (jabber:x:event). Delivered and displayed notices from a peer mark the stored
 * message; a peer's request for a delivered notice is answered at once (by the superclass).
 */
public class EventListener extends DefaultMessageEventRequestListener implements MessageEventNotificationListener {

    private Context context;

    public EventListener(Context context) {
        this.context = context;
    }

    @Override
    public void deliveredNotification(String from, String packetID) {
        ChatDbAdapter db = new ChatDbAdapter(context).open();
        // The packet id is what links the notice back to the stored message; the sender is not
        // used.
        db.flagDelivered(packetID);
        db.close();
    }

    @Override
    public void displayedNotification(String from, String packetID) {
        ChatDbAdapter db = new ChatDbAdapter(context).open();
        // The same open, flag, close sequence as for delivery, marking the message as read
        // instead.
        db.flagRead(packetID);
        db.close();
    }

    @Override
    public void composingNotification(String from, String packetID) {
        // typing is shown from the chat state in the message stream
        Logger.logTrace(Logger.CORE_TAG, "composing: " + from);
    }

    @Override
    public void offlineNotification(String from, String packetID) {
    }

    @Override
    public void cancelledNotification(String from, String packetID) {
        Logger.logTrace(Logger.CORE_TAG, "cancelled: " + from);
    }
}
