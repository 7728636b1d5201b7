/*
 * Opens Settings from the main menu and turns on remember password, automatic sign-in and video
 * calling. It checks the help entry's browser intent and picks a language. It then closes Settings
 * and opens it again to check that every choice was kept. Closing hands the result intent back to
 * the main activity by hand, and that result carries the language-changed flag.
 */
package com.welmelin.android.common.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings from the main menu: the switches and the language are kept, help opens the configured page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final AppDriver driver = new AppDriver();

	@Test
	public void choicesAreKeptAndHelpOpens() throws Exception {
		// a device with a camera, so video calling is offered
		shadowOf(driver.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Activity main = driver.signIn("alice");
		PreferenceActivity settings = open(main);
		AppDriver.clickPreference(settings, "remember_password_checkbox");
		AppDriver.clickPreference(settings, "signin_automatically_checkbox");
		// Turning video calling on shows a prompt first, which is confirmed with OK.
		AppDriver.clickPreference(settings, "video_call_enabled_checkbox");
		assertEquals(settings.getString(R.string.pre_video_call_prompt), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		AppDriver.ok(ShadowAlertDialog.getLatestAlertDialog());

		AppDriver.clickPreference(settings, "help");
		Intent help = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://127.0.0.1:18080/help/android", help.getDataString());

		AppDriver.clickPreference(settings, "language");
		AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the language list is the one expected to read back as de below.
		shadowOf(languages).clickOnItem(1);
		// the item leaves the dialog's dismissal to the next frame, which Robolectric does not draw here
		languages.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// Back finishes Settings and leaves a result intent that carries the language-changed
		// flag.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(settings.isFinishing());
		assertTrue(shadowOf(settings).getResultIntent().hasExtra(Settings.LANGUAGE_CHANGED_RESULT));
		// receiveResult passes the result to the main activity as if Settings had returned to it.
		shadowOf(main).receiveResult(settings.getIntent(), Activity.RESULT_OK, shadowOf(settings).getResultIntent());

		// A new Settings activity reads the stored values, so the checks below test what was kept
		// rather than the old screen's state.
		settings = open(main);
		assertEquals("de", ((ListPreference) settings.findPreference("language")).getValue());
		assertTrue(((CheckBoxPreference) settings.findPreference("remember_password_checkbox")).isChecked());
		assertTrue(((CheckBoxPreference) settings.findPreference("signin_automatically_checkbox")).isChecked());
		assertTrue(((CheckBoxPreference) settings.findPreference("video_call_enabled_checkbox")).isChecked());
	}

	private PreferenceActivity open(Activity main) {
		// Clicks the settings menu item and returns the activity that the main activity started.
		shadowOf(main).clickMenuItem(R.id.btn_settings);
		return (PreferenceActivity) driver.next(main);
	}
}
