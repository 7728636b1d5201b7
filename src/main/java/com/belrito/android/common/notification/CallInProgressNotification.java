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
 * Notification shown when a call is in progress.
 */

public class CallInProgressNotification extends Notification {

    /**
     * Constructor.
     * 
     * @param ctx the application context
     * @param calleeNo the destination number
     */
    public CallInProgressNotification(Context ctx, String calleeNo) {
        // Intent to be fired when selecting the notification.
        Intent intent = IntentUtils.createSingleTopActivityIntent(ctx, LauncherActivity.class);
        // FLAG_UPDATE_CURRENT puts this intent's extras into an existing matching PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);

        // Message texts
        String contentTitle = ctx.getString(R.string.app_name);
        String contentText = ctx.getString(R.string.callingnull);
        // A null or empty number falls back to the generic calling text.
        if (!TextUtils.isEmpty(calleeNo)) {
            contentText = ctx.getString(R.string.calling, calleeNo);
        }

        tickerText = contentTitle;
        icon = R.drawable.status_icon;
        defaults |= Notification.DEFAULT_LIGHTS;
        ledARGB = 0xff00ff00;
        ledOnMS = 1; // Turn on for 1 ms
        ledOffMS = 5000; // Turn off for 5 seconds

        // FLAG_SHOW_LIGHTS makes the LED colour and timing above take effect. Ongoing keeps the
        // notification in place until it is cancelled in code.
        flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT;
        // Set the info for the views that show in the notification panel.
        setLatestEventInfo(ctx, contentTitle, contentText, contentIntent);
    }
}
