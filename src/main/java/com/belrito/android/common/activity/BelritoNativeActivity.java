/*
 * Takes privileged call intents, pulls out and cleans the dialled number, and hands it to the
 * launcher screen with an optional video flag. It shows no screen of its own: every path through
 * onCreate ends in finish(). Intents with any other action are closed without starting a call.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.utils.Log;

public class BelritoNativeActivity extends Activity {

	private static final String TAG = "BelriToNativeActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v(TAG, "BelriToNativeActivity onCreate  intent=" + getIntent());

		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}

		String action = intent.getAction();
		if ("android.intent.action.CALL_PRIVILEGED".equals(action)) {
			Uri data = intent.getData();
			if (data == null) {
				finish();
				return;
			}

			String phoneNumber = PhoneNumberUtils.getNumberFromIntent(intent, BelritoNativeActivity.this);
			if (TextUtils.isEmpty(phoneNumber)) {
				// fall back to the part of the URI after the scheme
				String number = data.toString();
				// For example, tel:5551234 gives 5551234; with no colon, indexOf returns -1, so
				// the whole string is kept.
				phoneNumber = number.substring(number.indexOf(":") + 1);
			}
			
			if (!TextUtils.isEmpty(phoneNumber)) {
				// Separators such as spaces and dashes are removed, so 555-1234 becomes 5551234.
				phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
			} else {
				finish();
				return;
			}

			Log.v(TAG, "BelriToNativeActivity onCreate  phoneNumber:::" + phoneNumber);

			boolean videoCall = false;
			Bundle extrasBundle = intent.getExtras();
			if (extrasBundle != null) {
				// Only the presence of the extra counts, so any value, even false, turns video on.
				Object object = extrasBundle.get("videocall");
				if (object != null) {
					videoCall = true;
				}
			}

			onStartCall(phoneNumber, videoCall );
		}
		finish();
	}

	private void onStartCall(String phoneNumber, boolean videocall) {
		ClientCommonApplication application = ClientCommonApplication.getInstance();
		Intent intent = IntentUtils.createSingleTopActivityIntent(application, LauncherActivity.class);
		intent.setAction("android.intent.action.CALL_PRIVILEGED");
		intent.putExtra("remoteContactUri", phoneNumber);
		if (videocall) {
			// The extra is added only for video calls, which matches the presence check used in
			// onCreate.
			intent.putExtra("videocall", true);
		}
		startActivity(intent);
	}
}
