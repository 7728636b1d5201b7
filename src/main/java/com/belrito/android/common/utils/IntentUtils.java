/*
 * Builds Intents for opening an activity, calling, texting, emailing and showing or adding a
 * contact by phone number. Each method is a static factory that only returns the Intent, so the
 * caller chooses the context to start it from.
 */
package com.belrito.android.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils {

	public static Intent createSingleTopActivityIntent(Context ctx, Class<?> reciever) {
		Intent intent = new Intent(ctx, reciever);
		// CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity to the front
		// instead of stacking a new copy; NEW_TASK lets ctx be a context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	public static Intent getActionCallIntent(String phoneNumber) {
		return new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
	}

	public static Intent getSmsIntent(String phoneNumber) {
		return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", phoneNumber, null));
	}

	public static Intent getEmailIntent(String email) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// Only the recipient is filled in; subject and body are left for the mail app.
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		emailIntent.setType("message/rfc822");
		return emailIntent;
	}

	public static Intent generateShowOrCreateContactIntent(String phone) {
		Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT");
		Uri data = Uri.fromParts("tel", phone, null);
		intent.setData(data);
		return intent;
	}
}
