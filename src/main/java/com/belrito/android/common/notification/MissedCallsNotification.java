package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.belrito.android.common.R;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.utils.IntentUtils;

/**
 * Notification shown when there are missed calls.
 */

public class MissedCallsNotification extends Notification {
    
    /**
     * Constructor.
     * 
     * @param ctx
     *            the application context
     * @param calleeNo
     *            the remote party of the missed call
     */
    public MissedCallsNotification(Context ctx, String calleeNo) {
        // Intent to be fired when selecting the notification.
        Intent intent = IntentUtils.createSingleTopActivityIntent(ctx, LauncherActivity.class);
        // The action lets the launcher tell this tap apart. It also keeps this PendingIntent
        // distinct from the call one, even though both use request code 0.
        intent.setAction("action_missed_calls");
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);

        // Message texts
        String contentTitle = ctx.getString(R.string.app_name);
        String contentText = ctx.getString(R.string.missed_calls);
        // A null or empty party falls back to the text without a number.
        if (!TextUtils.isEmpty(calleeNo)) {
            contentText = ctx.getString(R.string.missed_calls_from, calleeNo);
        }

        tickerText = contentTitle;
        icon = R.drawable.status_icon;
        defaults |= Notification.DEFAULT_LIGHTS;
        ledARGB = 0xff00ff00;
        ledOnMS = 1; // Turn on for 1 ms
        ledOffMS = 5000; // Turn off for 5 seconds

        // Ongoing, so it stays until cancelMissedCallsNotification removes it.
        flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT;
        // Set the info for the views that show in the notification panel.
        setLatestEventInfo(ctx, contentTitle, contentText, contentIntent);
    }
}
