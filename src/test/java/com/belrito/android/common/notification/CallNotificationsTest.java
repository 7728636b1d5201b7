/*
 * Walks three notification paths for a signed-in user. The test and tap share one
 * NotificationManager field. First, a running call's screen is stopped so its notification
 * appears. Next, a call that ends before it is answered leaves a missed-call notification. Last,
 * an engine voicemail count raises a voicemail notification. tap finds a notification by its text,
 * fires its content intent and requires LauncherActivity to open. driver.deliver is then given the
 * target screen and that launcher, and each path ends by checking the notification count or the
 * resulting screen.
 */
package com.belrito.android.common.notification;

import static com.belrito.android.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TabHost;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.sip.SipCallManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The call in progress, missed call and voicemail notifications open the right screen through the launcher. */
@RunWith(RobolectricTestRunner.class)
public class CallNotificationsTest {

	private final AppDriver driver = new AppDriver();

	/**
	 * This is set in the test before tap is first used, and tap reads it, so calling tap earlier
	 * would throw a NullPointerException.
	 */
	private NotificationManager notifications;

	@Test
	public void notificationsLeadBackToTheCallTheCallLogAndVoicemail() throws Exception {
		Activity main = driver.signIn("alice");
		notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		TPJniManager engine = ClientCommonApplication.getInstance().getTPJniManager();

		// the user leaves a running call's screen and comes back to it from the notification
		Activity call = driver.dial(main, "1002", R.id.voice_button);
		driver.waitForVisible(call, R.id.tv_call_clock);
		driver.waitForText(call, R.id.tv_call_displayname, "Bob Brown");
		// Stopping the call screen through Instrumentation mimics the user leaving it. A calling
		// notification naming the remote party is expected next.
		new Instrumentation().callActivityOnStop(call);
		Activity launcher = tap(call.getString(R.string.calling, "Bob Brown"), main);
		// The launcher must be about to start a screen for the current call, identified by
		// EXTRA_CALL_ID; -1 is what is read if the extra is absent.
		assertEquals(ClientCommonApplication.getInstance().getSipCallManager().getCurrentCall().getId(),
				shadowOf(launcher).peekNextStartedActivity().getIntExtra(SipCallManager.EXTRA_CALL_ID, -1));
		driver.deliver(call, launcher);
		// Starting the call screen again is expected to clear the notification, hence the count of
		// zero.
		new Instrumentation().callActivityOnStart(call);
		assertEquals(0, shadowOf(notifications).size());
		call.findViewById(R.id.btn_call_hangup).performClick();
		driver.waitForFinish(call);

		// the caller gives up before anyone answers
		engine.onIncomingCall(301, "<sip:5550000@sip.localhost>", false);
		call = driver.waitForStart(main, "the call screen");
		engine.onCallTerminated(301);
		driver.waitForFinish(call);
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("dialpad");
		// The missed-call text shows the caller's SIP URI without the sip: prefix or the angle
		// brackets.
		driver.deliver(main, tap(main.getString(R.string.missed_calls_from, "5550000@sip.localhost"), main));
		assertEquals("calllog", ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTabTag());
		assertEquals(0, shadowOf(notifications).size());

		// the engine reports waiting voice messages; the notification calls the voicemail
		engine.onMwiNotify(2);
		driver.waitFor("the voicemail notification", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notifications).size() == 1;
			}
		});
		driver.deliver(main, tap(main.getString(R.string.notify_new_voicemail_counts, 2), main));
		call = driver.waitForStart(main, "the voicemail call");
		// The voicemail call's display name is the raw SIP URI, not a contact name.
		assertEquals("sip:8000@sip.localhost", text(call, R.id.tv_call_displayname));
		driver.waitForVisible(call, R.id.tv_call_clock);
		call.findViewById(R.id.btn_call_hangup).performClick();
		driver.waitForFinish(call);
	}

	/** Taps the notification that shows the text and returns the launcher it opens. */
	private Activity tap(String text, Activity from) throws Exception {
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			// String.valueOf turns a missing EXTRA_TEXT into the text null, so notifications
			// without text are skipped instead of throwing.
			if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
				notification.contentIntent.send();
				// The class check requires the content intent to go through LauncherActivity
				// rather than straight to the target screen.
				Activity launcher = driver.next(from);
				assertEquals(LauncherActivity.class, launcher.getClass());
				return launcher;
			}
		}
		// Only the first notification with matching text is tapped; if none matches, the test
		// fails with that text in the message.
		throw new AssertionError("no notification " + text);
	}
}
