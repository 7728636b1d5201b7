/*
 * Covers operator sign-in. The first launch enters a server address whose path leads to an
 * operator configuration, accepts the terms and expects the login form hidden behind the operator
 * dialog; backing out of that dialog must finish the login activity. A second launch only confirms
 * the prompt, so the address from the first run is kept. It then loads the sign-in form in the
 * dialog's WebView and submits a mobile number and password. Success is the main activity starting
 * and that number being stored as the last signed-in user.
 */
package com.welmelin.android.common.widget.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.ralvetro.turkcellsdk.widget.TurkcellIdDialog;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OperatorSignInTest {

	private final AppDriver driver = new AppDriver();

	@Test
	public void cancelEndsTheLoginThenOperatorAccountSignsIn() throws Exception {
		Activity login = driver.launch();
		Dialog prompt = ShadowDialog.getLatestDialog();
		AppDriver.find(prompt.getWindow().getDecorView(), EditText.class)
				.setText(AppDriver.SERVER_URL.replace("/config.xml", "/mobile-operator.example/config.xml"));
		prompt.findViewById(R.id.button_positive).performClick();
		((CheckBox) login.findViewById(R.id.accept)).setChecked(true);
		login.findViewById(R.id.accept_continue).performClick();
		assertEquals(View.GONE, login.findViewById(R.id.login_layout).getVisibility());
		Dialog operator = ShadowDialog.getLatestDialog();
		assertTrue(operator instanceof TurkcellIdDialog);
		operator.onBackPressed();
		// Idling the main looper runs the work posted by the back press before isFinishing is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());

		final Activity again = driver.launch();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
		operator = ShadowDialog.getLatestDialog();
		assertTrue(operator instanceof TurkcellIdDialog);
		WebView web = AppDriver.find(operator.getWindow().getDecorView(), WebView.class);
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(AppDriver.browse(web, page).contains("name=\"msisdn\""));
		// Keeps the loaded page's path and replaces its query with the credentials, with the plus
		// sign percent-encoded; the page URL must contain a '?', since indexOf would otherwise
		// give -1 and substring would throw.
		AppDriver.browse(web, page.substring(0, page.indexOf('?')) + "?msisdn=%2B15559001001&password=alice-pass");
		driver.waitFor("the main window", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(again).peekNextStartedActivity() != null;
			}
		});
		assertTrue(driver.next(again) instanceof MainActivity);
		assertEquals("+15559001001", UCSharedPreference.getLastLoggedInUser());
	}
}
