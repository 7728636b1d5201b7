/*
 * Checks two round trips of a password. One goes through UCSharedPreference, whose value stored
 * under last_logged_in_password must not contain the typed text. The other goes through UserInfo's
 * JSON form, which must not hold it either. In both cases the value read back equals the original.
 */
package com.belrito.android.common.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.PreferenceManager;

import com.belrito.android.common.application.ClientCommonApplication;
import com.welmelin.android.common.bo.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saved passwords are stored scrambled and come back as typed. */
@RunWith(RobolectricTestRunner.class)
public class SavedPasswordTest {

	@Test
	public void rememberedPasswordReadsBackAsTyped() {
		// The sample holds a space, a non-ASCII letter and punctuation, so the round trip covers
		// more than plain letters and digits.
		UCSharedPreference.setLastLoggedInPassword("pa55 wörd:!");
		String stored = PreferenceManager.getDefaultSharedPreferences(ClientCommonApplication.getInstance())
				.getString("last_logged_in_password", "");
		assertFalse(stored.contains("pa55"));
		assertEquals("pa55 wörd:!", UCSharedPreference.getLastLoggedInPassword());
	}

	@Test
	public void userInfoPasswordSurvivesItsJsonForm() throws Exception {
		UserInfo user = new UserInfo();
		user.setPassword("s3cret-pass");
		user.setSipUri("sip:alice@sip.localhost");
		user.setTelUri("tel:+15550001001");
		JSONObject json = new JSONObject();
		user.writeToJson(json);
		// Only a fragment of the password is searched for, which shows it is not kept in the clear
		// while leaving the stored form itself unspecified.
		assertFalse(json.toString().contains("s3cret"));

		UserInfo read = new UserInfo();
		read.parseJson(json);
		assertEquals("s3cret-pass", read.getPassword());
	}
}
