/*
 * Opens Settings from the main menu and then its credentials screen. For each of the XSI, SIP and
 * XMPP accounts it opens the sub-screen and checks the user name shown in its summary. Preference
 * keys are built from the account kind: kind_credentials for the entry and kind_username for the
 * shown name.
 */
package com.welmelin.android.common.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceActivity;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The credentials screens from Settings show the XSI, SIP and XMPP accounts the sign-in used. */
@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {

	private final AppDriver driver = new AppDriver();

	@Test
	public void eachScreenShowsItsAccount() throws Exception {
		Activity main = driver.signIn("alice");
		shadowOf(main).clickMenuItem(R.id.btn_settings);
		PreferenceActivity settings = (PreferenceActivity) driver.next(main);
		AppDriver.clickPreference(settings, "credentials");
		PreferenceActivity credentials = (PreferenceActivity) driver.next(settings);

		assertAccount(credentials, "xsi", "alice@localhost");
		assertAccount(credentials, "sip", "alice");
		assertAccount(credentials, "xmpp", "alice@localhost");
	}

	private void assertAccount(PreferenceActivity credentials, String kind, String account) {
		AppDriver.clickPreference(credentials, kind + "_credentials");
		// Each sub-screen is the activity that the credentials screen started after the click.
		PreferenceActivity screen = (PreferenceActivity) driver.next(credentials);
		assertEquals(account, screen.findPreference(kind + "_username").getSummary());
	}
}
