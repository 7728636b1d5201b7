/*
 * Walks Settings to Troubleshooting, turns both logging switches on, then reopens the screen from
 * Settings so the checked states are read from storage rather than from the activity that was
 * clicked. The e-mail action must start a chooser that wraps an ACTION_SEND whose EXTRA_STREAM is
 * the path of a real zip file, with a .log file as its first entry. Deleting the logs must show
 * the toast and remove that same zip, so this step depends on the e-mail step having created the
 * file.
 */
package com.welmelin.android.common.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Troubleshooting from Settings: logging and writing to file are kept, the logs go out as a zip by e-mail and are deleted. */
@RunWith(RobolectricTestRunner.class)
public class TroubleshootingTest {

	private final AppDriver driver = new AppDriver();

	@Test
	public void logsAreWrittenMailedAndDeleted() throws Exception {
		Activity main = driver.signIn("alice");
		shadowOf(main).clickMenuItem(R.id.btn_settings);
		PreferenceActivity settings = (PreferenceActivity) driver.next(main);
		AppDriver.clickPreference(settings, "troubleshooting");
		PreferenceActivity troubleshooting = (PreferenceActivity) driver.next(settings);
		AppDriver.clickPreference(troubleshooting, "logs_enabled_checkbox");
		AppDriver.clickPreference(troubleshooting, "logs_writing_enabled_checkbox");

		AppDriver.clickPreference(settings, "troubleshooting");
		troubleshooting = (PreferenceActivity) driver.next(settings);
		assertTrue(((CheckBoxPreference) troubleshooting.findPreference("logs_enabled_checkbox")).isChecked());
		assertTrue(((CheckBoxPreference) troubleshooting.findPreference("logs_writing_enabled_checkbox")).isChecked());

		AppDriver.clickPreference(troubleshooting, "email_logs");
		Intent chooser = shadowOf(troubleshooting).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		File zip = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		ZipFile logs = new ZipFile(zip);
		// Only the first entry is checked; a zip with no entries makes nextElement throw
		// NoSuchElementException and fails the test.
		assertTrue(logs.entries().nextElement().getName().endsWith(".log"));
		logs.close();

		AppDriver.clickPreference(troubleshooting, "delete_logs");
		assertEquals("Logs deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(!zip.exists());
	}
}
