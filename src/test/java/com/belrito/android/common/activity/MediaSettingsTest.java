/*
 * Checks that media choices made on the settings screens reach the call engine. The test signs in,
 * turns on video calls, opens the media screen and picks one entry in each of four list
 * preferences. It then closes that screen, places a video call and waits until SipCallManager
 * reports call settings, comparing the whole summary string. choose handles each list dialog and
 * drains the main looper, so the value is committed before it is asserted.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.sip.SipCallManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

/** Media settings chosen in the settings go to the engine when the screen closes and show in the next call. */
@RunWith(RobolectricTestRunner.class)
public class MediaSettingsTest {

	private final AppDriver driver = new AppDriver();

	@Test
	public void chosenCodecsAndVideoFormatReachTheEngine() throws Exception {
		// Registers a camera with id 0 in Robolectric's camera list before sign-in, so code that
		// queries cameras finds one.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Activity main = driver.signIn("alice");
		shadowOf(main).clickMenuItem(R.id.btn_settings);
		PreferenceActivity settings = (PreferenceActivity) driver.next(main);
		// Video calling is switched on before the media screen is opened, matching the order a
		// user would follow.
		AppDriver.clickPreference(settings, "video_call_enabled_checkbox");
		AppDriver.clickPreference(settings, "media_settings");
		// The media screen is built from the intent the settings screen started, so the test holds
		// its controller and can drive pause, stop and destroy itself.
		ActivityController<VideoControllActivity> media = Robolectric.buildActivity(VideoControllActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup();
		choose(media.get(), "audio_codecs", "PCMA");
		choose(media.get(), "video_codecs", "H263");
		choose(media.get(), "resolution", "QVGA");
		choose(media.get(), "frames_per_second", "15");
		// Back and the full teardown both run before dialing, since the choices are handed to the
		// engine as the screen closes.
		media.get().onBackPressed();
		media.pause().stop().destroy();

		driver.dial(main, "1002", R.id.video_button);
		final SipCallManager calls = ClientCommonApplication.getInstance().getSipCallManager();
		driver.waitFor("the video call", new Callable<Boolean>() {
			public Boolean call() {
				return calls.getCallSettingsInfo() != null;
			}
		});
		// The four choices appear in a fixed order, each followed by "; ", the last one included.
		assertEquals("audio codec: PCMA; video codec: H263; resolution: QVGA; frames per second: 15; ", calls.getCallSettingsInfo());
	}

	/**
	 * Clicks the list preference with this key, taps the row whose text is the entry in the dialog
	 * that opens, and closes that dialog. It then asserts that the ListPreference now holds the
	 * entry as its value.
	 */
	private static void choose(PreferenceActivity screen, String key, String entry) {
		AppDriver.clickPreference(screen, key);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		AppDriver.clickRow(list.getListView(), entry);
		// the preference then closes its list with a runnable posted on the list's window, which Robolectric leaves queued
		list.dismiss();
		// Draining the main looper runs whatever the dismiss posted, so the assertion below sees
		// the settled value.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(entry, ((ListPreference) screen.findPreference(key)).getValue());
	}
}
