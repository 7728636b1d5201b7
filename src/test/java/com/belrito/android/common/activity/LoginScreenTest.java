/*
 * Drives a first launch through the server-address prompt and then the eula_layout panel. A blank
 * address must be refused with a toast while the prompt stays open. A valid one closes the prompt
 * and is stored, read back through UCSharedPreference. Ticking the accept checkbox is what enables
 * accept_continue, which swaps the panel for the login form. The steps must run in this order,
 * since each screen appears only once the one before it is passed.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;
import com.belrito.android.common.configuration.UCSharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	private final AppDriver driver = new AppDriver();

	@Test
	public void emptyServerUrlIsRefusedThenEulaLeadsToLoginForm() throws Exception {
		Activity login = driver.launch();
		Dialog prompt = ShadowDialog.getLatestDialog();
		EditText url = AppDriver.find(prompt.getWindow().getDecorView(), EditText.class);
		Button ok = (Button) prompt.findViewById(R.id.button_positive);

		// Whitespace only, not an empty field, so the refusal must come from a check that treats
		// blanks as no input.
		url.setText("   ");
		ok.performClick();
		assertEquals(login.getString(R.string.please_input_server_url), ShadowToast.getTextOfLatestToast());
		assertTrue(prompt.isShowing());

		url.setText("http://127.0.0.1:18080/config.xml");
		ok.performClick();
		assertFalse(prompt.isShowing());
		// The address is kept after the prompt closes and can be read back exactly as typed.
		assertEquals("http://127.0.0.1:18080/config.xml", UCSharedPreference.getServerUrl());

		View eula = login.findViewById(R.id.eula_layout);
		Button accept = (Button) login.findViewById(R.id.accept_continue);
		assertEquals(View.VISIBLE, eula.getVisibility());
		// The continue button starts out disabled and becomes usable only after the accept box is
		// ticked.
		assertFalse(accept.isEnabled());
		((CheckBox) login.findViewById(R.id.accept)).performClick();
		accept.performClick();
		assertEquals(View.GONE, eula.getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_layout).getVisibility());
	}
}
