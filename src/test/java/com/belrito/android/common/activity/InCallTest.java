/*
 * Takes one outgoing call to 1002 through the call screen's controls and checks what each one
 * changes. A camera is first registered with the shadow and video calling is turned on in the
 * settings. The engine's speaker state is read, and the far end's video request is raised, through
 * TPJniManager. The test ends with a transfer that closes the call screen and leaves no current
 * call.
 */
package com.belrito.android.common.activity;

import static com.belrito.android.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.jni.TPJniManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

/** The call screen's controls during one call: mute, speaker, hold, keypad, video both ways, transfer. */
@RunWith(RobolectricTestRunner.class)
public class InCallTest {

	private final AppDriver driver = new AppDriver();

	@Test
	public void controlsVideoAndTransfer() throws Exception {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Activity main = driver.signIn("alice");
		shadowOf(main).clickMenuItem(R.id.btn_settings);
		AppDriver.clickPreference((PreferenceActivity) driver.next(main), "video_call_enabled_checkbox");
		Activity call = driver.dial(main, "1002", R.id.voice_button);
		driver.waitForVisible(call, R.id.tv_call_clock);
		driver.waitForText(call, R.id.tv_call_displayname, "Bob Brown");
		TPJniManager engine = ClientCommonApplication.getInstance().getTPJniManager();

		call.findViewById(R.id.btn_call_mute).performClick();
		assertTrue(call.findViewById(R.id.btn_call_mute).isSelected());
		call.findViewById(R.id.btn_call_speaker).performClick();
		assertTrue(call.findViewById(R.id.btn_call_speaker).isSelected());
		assertTrue(engine.getSpeakerOn());
		call.findViewById(R.id.linearLayout_call_presence).performClick();
		assertEquals(call.getString(R.string.onhold), text(call, R.id.tv_call_status));
		// The presence area toggles hold. The first click shows the on-hold status, and the second
		// clears the status to an empty string.
		call.findViewById(R.id.linearLayout_call_presence).performClick();
		assertEquals("", text(call, R.id.tv_call_status));

		call.findViewById(R.id.btn_call_dialpad).performClick();
		// The keypad opens in its own window, so its buttons are found from the top window rather
		// than the activity. Pressing 5 and then # should show "5#".
		View keypad = AppDriver.topWindow();
		keypad.findViewById(R.id.button5).performClick();
		keypad.findViewById(R.id.buttonpound).performClick();
		assertEquals("5#", ((TextView) keypad.findViewById(R.id.call_popup_digitsText)).getText().toString());
		call.findViewById(R.id.btn_call_dialpad).performClick();

		call.findViewById(R.id.btn_call_addvideo).performClick();
		driver.waitForVisible(call, R.id.ll_video_call_id);
		call.findViewById(R.id.llRemoteView).performClick();
		// Tapping the remote view brings up a popup, and its voice-only choice returns the screen
		// to the voice layout.
		AppDriver.topWindow().findViewById(R.id.btn_video_call_popup_voiceonly).performClick();
		assertEquals(View.VISIBLE, call.findViewById(R.id.ll_voice_call_id).getVisibility());

		// the far end asks for video
		engine.onVideoInvite(ClientCommonApplication.getInstance().getSipCallManager().getCurrentCall().getId());
		// The video request is raised for the id of the call manager's current call. The wait then
		// matches the dialog text built from the same string resource with Bob Brown.
		final String request = call.getString(R.string.upgradetovideo, "Bob Brown");
		driver.waitFor(request, new Callable<Boolean>() {
			public Boolean call() {
				return request.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
			}
		});
		AppDriver.ok(ShadowAlertDialog.getLatestAlertDialog());
		driver.waitForVisible(call, R.id.ll_video_call_id);

		// transfer to a number typed in the in-call chooser
		call.findViewById(R.id.btn_call_transfercall).performClick();
		Activity chooser = driver.next(call);
		// Presses 1, 0, 0 and 3 on the chooser's keypad before choosing voice.
		for (int key : new int[] { R.id.button1, R.id.button0, R.id.button0, R.id.button3 }) {
			chooser.findViewById(key).performClick();
		}
		chooser.findViewById(R.id.voice_button).performClick();
		assertTrue(chooser.isFinishing());
		// The chooser's result is carried back to the call screen, which asks for confirmation.
		// Confirming it should end this call.
		AppDriver.returnResult(chooser, call);
		AppDriver.ok(ShadowAlertDialog.getLatestAlertDialog());
		driver.waitForFinish(call);
		assertFalse(ClientCommonApplication.getInstance().getSipCallManager().isCurrentlyCalling());
	}
}
