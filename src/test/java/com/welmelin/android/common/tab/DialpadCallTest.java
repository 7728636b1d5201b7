/*
 * Places calls from the dialpad, which is the fourth tab, and from the system dialer entry
 * activity, checking the call screen each time. Every call follows the same pattern: the call
 * screen opens ringing, then hangUpWhenAnswered waits for the answer, hangs up and waits for the
 * screen to close. The calls run one after another, so each must be hung up before the next
 * starts. The redial step also relies on the number dialled by the call before it.
 */
package com.welmelin.android.common.tab;

import static com.belrito.android.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TabHost;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;
import com.belrito.android.common.activity.BelritoNativeActivity;
import com.belrito.android.common.activity.VideoCallActivity;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.configuration.UCSharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** VoIP calls from the dialpad tab and from the system dialer; the engine stand-in answers after ringing. */
@RunWith(RobolectricTestRunner.class)
public class DialpadCallTest {

	private final AppDriver driver = new AppDriver();

	@Test
	public void dialRedialVoicemailAndSystemDialer() throws Exception {
		Activity main = driver.signIn("alice");
		((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildAt(3).performClick();
		EditText digits = (EditText) main.findViewById(R.id.digitsText);

		// A long press on 0 types a plus sign, which is why the field then reads +42.
		main.findViewById(R.id.button0).performLongClick();
		main.findViewById(R.id.button4).performClick();
		main.findViewById(R.id.button2).performClick();
		assertEquals("+42", digits.getText().toString());
		main.findViewById(R.id.voice_button).performClick();
		Activity call = driver.waitForStart(main, "the call screen");
		assertTrue(call instanceof VideoCallActivity);
		assertEquals(call.getString(R.string.ringing), text(call, R.id.tv_call_status));
		assertEquals("sip:+42@sip.localhost", text(call, R.id.tv_call_displayname));
		hangUpWhenAnswered(call);
		// The digits field is emptied once the call has been placed.
		assertEquals("", digits.getText().toString());

		// call on an empty number brings back the last one; long-press 1 calls the configured voicemail
		main.findViewById(R.id.voice_button).performClick();
		assertEquals("+42", digits.getText().toString());
		main.findViewById(R.id.button1).performLongClick();
		call = driver.waitForStart(main, "the voicemail call");
		assertEquals("sip:8000@sip.localhost", text(call, R.id.tv_call_displayname));
		hangUpWhenAnswered(call);

		// the system dialer hands a tel: number over; it reaches the main window through the launcher
		Activity dialer = Robolectric.buildActivity(BelritoNativeActivity.class,
				new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:10-02"))).setup().get();
		// The dialer entry activity finishes at once. driver.next takes the intent that activity
		// started, and deliver hands that intent to the main activity.
		assertTrue(dialer.isFinishing());
		driver.deliver(main, driver.next(dialer));
		call = driver.waitForStart(main, "the call from the system dialer");
		// The display name is polled rather than read once, because it is checked as a resolved
		// contact name and not as the dialled number.
		driver.waitForText(call, R.id.tv_call_displayname, "Bob Brown");
		hangUpWhenAnswered(call);

		// with video calling on (as the settings screen turns it on), the dialer's video extra makes a video call
		UCSharedPreference.setVideocallEnabled(true);
		dialer = Robolectric.buildActivity(BelritoNativeActivity.class, new Intent("android.intent.action.CALL_PRIVILEGED",
				Uri.parse("tel:1002")).putExtra("videocall", true)).setup().get();
		driver.deliver(main, driver.next(dialer));
		call = driver.waitForStart(main, "the video call from the system dialer");
		// The shared call manager's current call is checked, rather than the screen, to confirm
		// that the video extra produced a video call.
		assertTrue(ClientCommonApplication.getInstance().getSipCallManager().getCurrentCall().isVideo());
		hangUpWhenAnswered(call);
	}

	/**
	 * An answered call shows the call clock and an empty status. After hangup the activity
	 * finishes, and its status reads the call-canceled string.
	 */
	private void hangUpWhenAnswered(Activity call) throws Exception {
		driver.waitForVisible(call, R.id.tv_call_clock);
		assertEquals("", text(call, R.id.tv_call_status));
		call.findViewById(R.id.btn_call_hangup).performClick();
		driver.waitForFinish(call);
		assertEquals(call.getString(R.string.call_canceled), text(call, R.id.tv_call_status));
	}
}
