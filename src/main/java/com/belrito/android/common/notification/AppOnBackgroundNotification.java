package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.belrito.android.common.R;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.utils.IntentUtils;

/** 
 * Notification shown when the client application is running on background.
 */
public class AppOnBackgroundNotification extends Notification {

    /**
     * Constructor.
     * 
     * @param app common application reference
     */
    public AppOnBackgroundNotification(ClientCommonApplication app) {   
        // Set the icon and scrolling text
        tickerText = app.getString(R.string.app_name);
        icon = R.drawable.status_icon;
        defaults |= Notification.DEFAULT_LIGHTS;
        // ARGB value: fully opaque green.
        ledARGB = 0xff00ff00;        
        ledOnMS = 1; //Turn on for 1 ms
        ledOffMS = 5000; //Turn off for 5 seconds

        // Ongoing, so the user cannot clear it from the panel.
        flags |= Notification.FLAG_ONGOING_EVENT;
        
        // The PendingIntent to launch our activity if the user selects
        // this notification
        CharSequence contentTitle = app.getString(R.string.app_name);
        CharSequence contentText = app.getString(R.string.apprunning, contentTitle);
        Intent notificationIntent = IntentUtils.createSingleTopActivityIntent(app,
            LauncherActivity.class);
        // Request code 0 with no flags reuses any existing matching PendingIntent unchanged.
        PendingIntent contentIntent = PendingIntent.getActivity(app, 0,
            notificationIntent, 0);
       
        // Set the info for the views that show in the notification panel.
        setLatestEventInfo(app, contentTitle, contentText, contentIntent);
        
    }

}
