/*
 * Walks the sign-in cycle on the login form. A wrong password brings the login-failed toast and
 * leaves the form shown. The right password opens MainActivity with four tabs and KeepAliveService
 * running. Confirming sign-out from the menu returns to LoginActivity and later stops the service.
 * Sign-in outcomes arrive asynchronously, so each is awaited by polling with waitFor.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;
import com.belrito.android.service.KeepAliveService;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private final AppDriver driver = new AppDriver();

	@Test
	public void wrongPasswordIsRefusedThenSignInAndSignOut() throws Exception {
		final Activity login = driver.loginForm();
		driver.submit(login, "alice@localhost", "wrong");
		// Cancel while it fails: the next sign-in starts with no cancel pending
		login.findViewById(R.id.cancel).performClick();
		driver.waitFor("the login-failed message", new Callable<Boolean>() {
			public Boolean call() {
				return login.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// After the failure the form stays visible, ready for the second attempt below.
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_layout).getVisibility());

		driver.submit(login, "alice@localhost", "alice-pass");
		driver.waitFor("the main window", new Callable<Boolean>() {
			public Boolean call() {
				// Only peeks at the started activity, so driver.next can still take it afterwards.
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		Activity main = driver.next(login);
		assertTrue(main instanceof MainActivity);
		assertEquals(4, ((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getTabCount());
		assertTrue(driver.isRunning(KeepAliveService.class));

		shadowOf(main).clickMenuItem(R.id.signout);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the confirm button posted, so the login screen has been started before it is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(driver.next(main) instanceof LoginActivity);
		// The service stops after the screen has changed, so its end is polled.
		driver.waitFor("sign-out to stop the keep-alive service", new Callable<Boolean>() {
			public Boolean call() {
				return !driver.isRunning(KeepAliveService.class);
			}
		});
	}
}
