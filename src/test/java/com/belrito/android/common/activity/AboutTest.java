/*
 * Signs alice in, opens About from the main screen's menu and checks the screen that starts: its
 * title, a version line built from the installed package's version name, and licence text that
 * mentions Smack.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void aboutFromTheMainMenuShowsVersionAndLicences() throws Exception {
		AppDriver driver = new AppDriver();
		Activity main = driver.signIn("alice");
		shadowOf(main).clickMenuItem(R.id.pre_about);
		Activity about = driver.next(main);
		assertTrue(about instanceof AboutActivity);
		// The expected version is read from the package manager at run time rather than written
		// in, so the assertion holds whatever version name the build carries.
		String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
		assertEquals("About", ((TextView) about.findViewById(R.id.app_title_bar_text_id)).getText().toString());
		assertEquals("Version " + version, ((TextView) about.findViewById(R.id.client_version)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.client_eula_text_view)).getText().toString().contains("Smack"));
	}
}
