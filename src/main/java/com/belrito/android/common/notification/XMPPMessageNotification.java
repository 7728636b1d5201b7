package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.common.R;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.utils.IntentUtils;
import com.welmelin.android.common.GSMCallStateHandler;
import com.welmelin.android.common.chat.MockMSRPChatManager;

/** 
 * Notification shown when a message has arrived.
 */
public class XMPPMessageNotification extends Notification {

    private ClientCommonApplication app;

    private String title;

    /**
     * Constructor.
     * 
     * @param app common application reference
     * @param uri the content details
     */
    public XMPPMessageNotification(ClientCommonApplication app, String uri) {
        this.app = app;

        Intent intent = IntentUtils.createSingleTopActivityIntent(app, LauncherActivity.class);
        intent.setAction("action_xmpp_message");
        intent.putExtra("contacturi", uri);
        // Request code 3 with FLAG_UPDATE_CURRENT means every message notification shares one
        // PendingIntent. Its contacturi extra is overwritten by the newest uri.
        PendingIntent contentIntent = PendingIntent.getActivity(app, 3, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);

        // Called without arguments, so the string must contain no format specifiers, or
        // String.format throws.
        title = String.format(app.getString(R.string.notify_new_messages_title));

        tickerText = title;
        icon = R.drawable.ic_stat_message;

        defaults |= Notification.DEFAULT_LIGHTS;
        ledARGB = 0xff00ff00;
        ledOnMS = 1; // Turn on for 1 ms
        ledOffMS = 5000; // Turn off for 5 seconds
        // Registered before assembleContentText so the count includes this message. The first one
        // gives a count of 1 and the singular text.
        MockMSRPChatManager.getInstance().addNotificationUri(uri);
        String assammblecontetText = assembleContentText();

        flags |= Notification.FLAG_SHOW_LIGHTS;
        flags |= FLAG_AUTO_CANCEL;
        setNotificationSound();

        setLatestEventInfo(app, title, assammblecontetText, contentIntent);
    }

    /**
     * Constructor for a notification that only plays the message sound and
     * doesn't set any content.
     */
    public XMPPMessageNotification(ClientCommonApplication app) {
        this.app = app;
        // Sets only sound and vibration. No icon, ticker or content is set.
        setNotificationSound();
    }

    private void setNotificationSound() {

    	Uri notifyRingToneStr = getClientNotificationUri(app);
    	sound = notifyRingToneStr;

        // Vibrate only when no GSM or SIP call is in progress
        boolean callReceived = GSMCallStateHandler.getInstance().isGSMCallInProgress() ||
                               app.getSipCallManager().isCurrentlyCalling();
        // Vibration is added only when neither a GSM nor a SIP call is in progress.
        if (!callReceived) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

    }
    private Uri getClientNotificationUri(Context context)

    	{
    	return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.message_wav);
    	
    	}
    /**
     * Update the message count of a notification.
     */
    public void updateMessageCount() {

        String nextUri = MockMSRPChatManager.getInstance().getNextNotificationUri();
		// With no pending uri the notification is left unchanged.
		if (!TextUtils.isEmpty(nextUri)) {
            Intent intent = IntentUtils.createSingleTopActivityIntent(app, LauncherActivity.class);
            intent.setAction("action_xmpp_message");
			intent.putExtra("contacturi",MockMSRPChatManager.getInstance().getNextNotificationUri());
            PendingIntent contentIntent = PendingIntent.getActivity(app, 3, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

			String assammblecontetText = assembleContentText();

			if (!TextUtils.isEmpty(assammblecontetText)) {
				setLatestEventInfo(app, title, assammblecontetText,	contentIntent);
				// Sound is cleared so that re-posting the updated notification does not replay it.
				sound = null;
			}
			
		}
    }

    /**
     * Assemble the content text to be shown in the notification panel from
     * the number of notified message URIs.
     * 
     * @return the assembled content, or null if there are none
     */
    public String assembleContentText() {
        String text = null;
        int count = MockMSRPChatManager.getInstance().getNotificationUrisSize();
        // Zero or a negative count gives null. updateMessageCount then keeps the old content.
        if (count < 1) {
            text = null;
        } else if (count == 1) {
            text = app.getString(R.string.notify_new_messages_count);
        } else {
            text = app.getString(R.string.notify_new_messages_counts, count);
        }
        return text;
    }

}
