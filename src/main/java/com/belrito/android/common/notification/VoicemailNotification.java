package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.belrito.android.common.R;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.utils.IntentUtils;

/**
 * Notification shown when the client receives new voicemails.
 */
public class VoicemailNotification extends Notification {

    /**
     * Constructor.
     * 
     * @param ctx the context
     * @param voicemailCount the number of voicemail messages
     */
    public VoicemailNotification(Context ctx, int voicemailCount) {
        // The superclass sets the icon, the ticker and the current time as the timestamp.
        super(R.drawable.ic_stat_voicemail, ctx.getString(R.string.new_voicemail), System
            .currentTimeMillis());

        // Intent to be fired when selecting the notification.
        Intent intent = IntentUtils.createSingleTopActivityIntent(ctx, LauncherActivity.class);
        intent.setAction("action_voicemail");
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);

        // Build the text to show in the notification panel
        String text = null;
        // Only exactly 1 uses the singular text. 0 or negative counts fall into the plural form,
        // e.g. 3 gives the plural string filled with 3.
        if (voicemailCount == 1) {
            text = ctx.getString(R.string.notify_new_voicemail_count);
        } else {
            text = ctx.getString(R.string.notify_new_voicemail_counts, voicemailCount);
        }

        // Count shown on the notification, e.g. 3.
        number = voicemailCount;
        tickerText = text;
        // Removed automatically when the user taps it.
        flags |= FLAG_AUTO_CANCEL;

        setLatestEventInfo(ctx, ctx.getString(R.string.new_voicemail), text, contentIntent);
    }

}
