package com.belrito.android.common.notification;

import android.app.NotificationManager;
import android.content.Context;

import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.chat.MockMSRPChatManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the system NotificationManager. Each notification kind has its own fixed id, so showing a
 * kind again replaces the earlier one and cancelling removes only that kind. Registered
 * MessageNotifiable objects are told about the matching events.
 */
public class ApplicationNotificationManager {
    private static final String TAG = Log.getTagClient(ApplicationNotificationManager.class);

    /**
     * Notification ids, one slot per kind. Values must stay distinct, or one kind would replace or
     * cancel another.
     */
    private static final int NOTIFICATION_TYPE_PAGEMESSAGE = 3;

    private static final int NOTIFICATION_TYPE_CALL = 6;

    private static final int NOTIFICATION_TYPE_VOICEMAIL = 7;

    private static final int NOTIFICATION_TYPE_MISSED_CALLS = 8;

    private XMPPMessageNotification xmppMessageNotification;

    /**
     * Plain ArrayList with no locking. Adding or removing a listener from inside one of its
     * callbacks throws ConcurrentModificationException during the loop.
     */
    private List<MessageNotifiable> messageNotifiables = new ArrayList<MessageNotifiable>();

    private ClientCommonApplication app;

    private NotificationManager notificationManager;

    /**
     * interface MessageNotifiable
     * 
     *
     */
    public interface MessageNotifiable {
        void onMessageArrived();

        void onMessageRead();

        void onVoicemailArrived(int count);

        void onVoicemailRead();       

        void onMissedCall();
        
        void onMissedCallRead();
        
    }

    /**
     * Create a notification manager for the application.
     */
    public ApplicationNotificationManager() {
        Log.started(TAG, "ApplicationNotificationManager()#");
        // Requires the ClientCommonApplication instance to exist before this manager is created.
        this.app = ClientCommonApplication.getInstance();
        String ns = Context.NOTIFICATION_SERVICE;
        notificationManager = (NotificationManager) app.getSystemService(ns);
    }

    /**
     * Add a object to be notified of message events.
     * 
     * @param messageNotifiable
     *            the object which be notified
     */
    public void addMessageNotifiable(final MessageNotifiable messageNotifiable) {
        // Duplicates are not checked, so an object added twice gets every callback twice.
        messageNotifiables.add(messageNotifiable);
    }

    /**
     * Remove a object to be notified of message events.
     * 
     * @param messageNotifiable
     *            object to remove
     */
    public void removeMessageNotifiable(final MessageNotifiable messageNotifiable) {
        // Removes only the first matching entry.
        messageNotifiables.remove(messageNotifiable);
    }

    

    /**
     * Called to signify a XMPP message has arrived show a notification.
     * 
     * @param uri
     *            contact content details
     */
    public void showXMPPMessageNotification(String uri) {
        Log.d(TAG, "showXMPPMessageNotify#started");
        // With neither XMPP nor SIP simple connected, nothing is shown and no listener is told.
        if (app.isXmppConnected() || app.isSipSimpleConnected()) {
            // Replaces the tracked notification. The constructor also registers the uri with
            // MockMSRPChatManager.
            xmppMessageNotification = new XMPPMessageNotification(app, uri);
            notifyMessageArrived();
            notificationManager.notify(NOTIFICATION_TYPE_PAGEMESSAGE, xmppMessageNotification);
        }
    }

    /**
     * Update the message notification with the current message count.
     */
    public void refreshXMPPMessageNotification() {
        Log.d(TAG, "refreshXMPPMessageNotification#started");
        // Does nothing until a message notification has been shown, and again after
        // cancelXMPPMessage.
        if (xmppMessageNotification != null) {
            xmppMessageNotification.updateMessageCount();
            notificationManager.notify(NOTIFICATION_TYPE_PAGEMESSAGE, xmppMessageNotification);
        }
    }



    /**
     * Play the message sound without changing the message notification content.
     */
    public void playXMPPMessageSoundNotification() {
        Log.d(TAG, "showXMPPMessageNotifyWhenScreenOff#started");
        if (app.isXmppConnected() || app.isSipSimpleConnected()) {
            // Posted under the message id but not stored in xmppMessageNotification, so a later
            // refresh still updates the previously tracked instance.
            XMPPMessageNotification not = new XMPPMessageNotification(app);
            notificationManager.notify(NOTIFICATION_TYPE_PAGEMESSAGE, not);
        }
    }

    /**
     * Cancel the XMPP message notification.
     */
    public void cancelXMPPMessage() {
        notificationManager.cancel(NOTIFICATION_TYPE_PAGEMESSAGE);
        // Clearing the field turns refreshXMPPMessageNotification into a no-op until the next
        // show.
        xmppMessageNotification = null;
    }

    /**
     * Called to signify a Voicemail has arrived show a notification.
     * 
     * @param voicemailCount
     *            number of voicemails
     */
    public void showVoicemailNotification(int voicemailCount) {
        VoicemailNotification vmNotification = new VoicemailNotification(app, voicemailCount);
        // Listeners are told before the system notification is posted.
        notifyVoicemailArrived(voicemailCount);
        notificationManager.notify(NOTIFICATION_TYPE_VOICEMAIL, vmNotification);
    }

    /**
     * Cancel the voicemail notification.
     */
    public void cancelVoicemailNotification() {
        notificationManager.cancel(NOTIFICATION_TYPE_VOICEMAIL);
        // Cancelling also tells listeners that voicemail was read.
        notifyVoicemailRead();
    }

   /**
    * Called to signify calling is active.
    * 
    * @param remoteParty
    *            the remote party of the call.
    */
   
    public void showCallingNotification(String remoteParty) {
        Log.d(TAG, "showCallingNotify#started");
        CallInProgressNotification not = new CallInProgressNotification(app, remoteParty);
        notificationManager.notify(NOTIFICATION_TYPE_CALL, not);
    }

    /**
     * Cancel the call in progress notification.
     */
    public void cancelCallingNotification() {
        notificationManager.cancel(NOTIFICATION_TYPE_CALL);
    }

    /**
     * Called to signify a missed call has arrived show a notification.
     */
    public void showMissedCallsNotification(String remoteParty) {
        Log.d(TAG, "showCallingNotify#started");
        MissedCallsNotification not = new MissedCallsNotification(app, remoteParty);
        // Order is application first, then the system notification, then listeners.
        // cancelMissedCallsNotification follows the same order.
        ClientCommonApplication.getInstance().notifyNewMissedCall();
        notificationManager.notify(NOTIFICATION_TYPE_MISSED_CALLS, not);
        notifyMissedCall();
    }

    /**
     * Cancel the missed calls notification.
     */
    public void cancelMissedCallsNotification() {
        ClientCommonApplication.getInstance().notifyNewMissedCallsResolved();
        notificationManager.cancel(NOTIFICATION_TYPE_MISSED_CALLS);
        notifyMissedCallRead();
    }

    /**
     * Cancel all notifications.
     */
    public void cancelAll() {
        // Also clears the call-in-progress and background notifications. It does not reset
        // xmppMessageNotification and does not tell listeners.
        notificationManager.cancelAll();
    }

    /**
     * Tell all objects interested in message events, that a new page or notify
     * message has arrived.
     */
    public void notifyMessageArrived() {
        Log.d(TAG, "notifyMessageArrived# ");
        for (MessageNotifiable messageNotifiable : messageNotifiables) {
            messageNotifiable.onMessageArrived();
        }
    }

    /**
     * Tell all objects interested in message events, that a new page or notify
     * message has been read.
     */
    public void notifyMessageRead() {
        Log.d(TAG, "notifyMessageRead#started");
        // For build-in messaging: removing the notification only when there is
        // no unread messages
        if (!MockMSRPChatManager.getInstance().haveMsgNotRead()) {
            cancelXMPPMessage();
        }

        for (MessageNotifiable messageNotifiable : messageNotifiables) {
            messageNotifiable.onMessageRead();
        }
        Log.d(TAG, "notifyMessageRead#finished");
    }

    /**
     * Tell all objects interested in new voice messages.
     * 
     * @param count
     *            number of new voice messages
     */
    public void notifyVoicemailArrived(int count) {
        Log.d(TAG, "notifyVoicemailArrived# ");
        for (MessageNotifiable messageNotifiable : messageNotifiables) {
            messageNotifiable.onVoicemailArrived(count);
        }
    }

    /**
     * Tell all objects interested in new voice messages, that voice messages
     * has been heard.
     */

    public void notifyVoicemailRead() {
        Log.d(TAG, "notifyVoicemailRead#started");
        for (MessageNotifiable messageNotifiable : messageNotifiables) {
            messageNotifiable.onVoicemailRead();
        }
        Log.d(TAG, "notifyVoicemailRead#finished");
    }


    /**
     * Tell all objects interested about missed call. 
     */
    public void notifyMissedCall() {
        Log.d(TAG, "notifyMissedCall# ");
        for (MessageNotifiable messageNotifiable : messageNotifiables) {
            messageNotifiable.onMissedCall();
        }
    }
    
    /**
     * Tell all objects interested in missed call, that they read it.
     */
    public void notifyMissedCallRead() {
        Log.d(TAG, "notifyMissedCallRead#started");
        for (MessageNotifiable messageNotifiable : messageNotifiables) {
            messageNotifiable.onMissedCallRead();
        }
        Log.d(TAG, "notifyMissedCallRead#finished");
    }
}
