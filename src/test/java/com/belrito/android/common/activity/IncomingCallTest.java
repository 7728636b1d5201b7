/*
 * Raises four incoming calls through the engine, ids 101 to 104, and checks the call screen's
 * answer, reject and no-answer paths one after another. ring raises a call from bob and checks
 * that the screen comes up with its incoming layout. waitForEnd checks that the screen finishes
 * with the cancelled status. Each call has to end before the next is raised. engine is a field so
 * that ring can reach it once the test has set it.
 */
package com.belrito.android.common.activity;

import static com.belrito.android.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.jni.TPJniManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** Incoming calls raised as the engine raises them: answered with audio or video, rejected, left unanswered. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

	private final AppDriver driver = new AppDriver();

	private TPJniManager engine;

	@Test
	public void answerAudioAndVideoRejectAndMiss() throws Exception {
		// a phone with a camera, on which the user turns video calling on in the settings
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Activity main = driver.signIn("alice");
		shadowOf(main).clickMenuItem(R.id.btn_settings);
		AppDriver.clickPreference((PreferenceActivity) driver.next(main), "video_call_enabled_checkbox");
		engine = ClientCommonApplication.getInstance().getTPJniManager();

		// Answering with audio hides the incoming layout and shows the voice layout. This call is
		// then ended from the engine's side.
		Activity call = ring(main, 101, false);
		assertEquals(call.getString(R.string.incoming_voice_call), text(call, R.id.tv_call_status));
		driver.waitForText(call, R.id.tv_call_displayname, "Bob Brown");
		call.findViewById(R.id.btn_call_answer).performClick();
		driver.waitForVisible(call, R.id.tv_call_clock);
		assertEquals(View.GONE, call.findViewById(R.id.rl_call_layout_incomingcall).getVisibility());
		assertEquals(View.VISIBLE, call.findViewById(R.id.ll_voice_call_id).getVisibility());
		engine.onCallTerminated(101);
		waitForEnd(call);

		// This call is raised as video, which the status shows. Answering with the video button
		// opens the video layout, and this time alice hangs up.
		call = ring(main, 102, true);
		assertEquals(call.getString(R.string.incoming_video_call), text(call, R.id.tv_call_status));
		call.findViewById(R.id.btn_video_call_answer).performClick();
		driver.waitForVisible(call, R.id.tv_call_clock);
		assertEquals(View.VISIBLE, call.findViewById(R.id.ll_video_call_id).getVisibility());
		call.findViewById(R.id.btn_call_hangup).performClick();
		waitForEnd(call);

		call = ring(main, 103, false);
		call.findViewById(R.id.btn_call_reject).performClick();
		waitForEnd(call);
		assertFalse(ClientCommonApplication.getInstance().getSipCallManager().isCurrentlyCalling());

		// nobody answers: the call screen gives up after 30 s and the call shows as missed
		engine.onIncomingCall(104, "<sip:5551234@sip.localhost>", false);
		call = driver.waitForStart(main, "the call screen");
		// Advancing the main looper by 30 s runs the screen's delayed give-up without any real
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitForEnd(call);
		NotificationManager notifications = (NotificationManager) call.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification missed = shadowOf(notifications).getAllNotifications().get(0);
		// The caller had no display name, so the missed-call text is expected to use the bare SIP
		// address. Only the first notification is read.
		assertEquals(call.getString(R.string.missed_calls_from, "5551234@sip.localhost"),
				missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	private Activity ring(Activity main, int id, boolean video) throws Exception {
		// The caller is given as a quoted name with a SIP address, yet the screen is later
		// expected to show Bob Brown rather than the quoted name.
		engine.onIncomingCall(id, "\"Bob\" <sip:1002@sip.localhost>", video);
		Activity call = driver.waitForStart(main, "the call screen");
		assertTrue(call instanceof VideoCallActivity);
		assertEquals(View.VISIBLE, call.findViewById(R.id.rl_call_layout_incomingcall).getVisibility());
		return call;
	}

	private void waitForEnd(Activity call) throws Exception {
		driver.waitForFinish(call);
		assertEquals(call.getString(R.string.call_canceled), text(call, R.id.tv_call_status));
	}
}
