/*
 * Feeds a presence subscription request from the engine and checks that DialogActivity opens an
 * alert for it. The alert is titled with the buddy-request caption and names the caller as the
 * directory lists them, "Dave Davis", before the request text. After the positive button and an
 * idle main looper, the alert is closed, no dialogs remain queued and DialogActivity is finishing.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.sipsimple.SipSimpleManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A SIP SIMPLE watcher asks to see the user's presence: the request names the caller from the directory and is allowed. */
@RunWith(RobolectricTestRunner.class)
public class SipSimpleWatcherTest {

	private final AppDriver driver = new AppDriver();

	@Test
	public void watcherRequestIsShownAndAllowed() throws Exception {
		final Activity main = driver.signIn("carol");
		final SipSimpleManager engine = ClientCommonApplication.getInstance().getSipSimpleManager();
		AppDriver.fromEngine(new Runnable() {
			public void run() {
				// Raised on the engine's side through fromEngine, as a real request would arrive.
				engine.onSubscribeRequested("sip:+15550001004@sip.localhost");
			}
		});
		driver.waitFor("the request dialog", new Callable<Boolean>() {
			public Boolean call() {
				// The dialog activity is started from the application context, so it is peeked
				// there rather than on main.
				return shadowOf(main.getApplication()).peekNextStartedActivity() != null;
			}
		});
		Activity dialogs = driver.next(main);
		assertTrue(dialogs instanceof DialogActivity);
		AlertDialog request = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.buddy_request_caption), shadowOf(request).getTitle());
		// The message is the caller's name, a space, then the buddy_request_message string.
		assertEquals("Dave Davis " + main.getString(R.string.buddy_request_message), shadowOf(request).getMessage());

		request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the button click posted before the closing checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(request.isShowing());
		// hasDialogs is checked on the class, so the queue of dialogs is shared state and must be
		// empty.
		assertFalse(DialogActivity.hasDialogs());
		assertTrue(dialogs.isFinishing());
	}
}
