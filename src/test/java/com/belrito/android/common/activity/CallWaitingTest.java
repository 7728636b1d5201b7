/*
 * Takes alice through call waiting on the call screen. She dials 1002, the engine raises a second
 * incoming call with id 201, she takes it and then swaps back, and after that caller hangs up she
 * builds a conference. Engine callbacks on TPJniManager raise the far side's events. The
 * held-calls layout is read row by row to check which party is on hold after each swap.
 */
package com.belrito.android.common.activity;

import static com.belrito.android.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.jni.TPJniManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A second call during a call: the waiting call taken, the two swapped, then a conference. */
@RunWith(RobolectricTestRunner.class)
public class CallWaitingTest {

	private final AppDriver driver = new AppDriver();

	@Test
	public void waitingCallSwapAndConference() throws Exception {
		Activity main = driver.signIn("alice");
		Activity call = driver.dial(main, "1002", R.id.voice_button);
		driver.waitForVisible(call, R.id.tv_call_clock);
		driver.waitForText(call, R.id.tv_call_displayname, "Bob Brown");
		TPJniManager engine = ClientCommonApplication.getInstance().getTPJniManager();

		engine.onIncomingCall(201, "\"Carol\" <sip:1003@sip.localhost>", false);
		// deliver runs before the latest dialog is read, because the waiting-call dialog is
		// expected to be open by then.
		driver.deliver(call, call);
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) waiting.findViewById(R.id.message)).getText().toString()
				.endsWith(call.getString(R.string.is_calling)));
		waiting.findViewById(R.id.call_accept_audio).performClick();
		driver.waitForText(call, R.id.tv_call_displayname, "Carol Clark");
		// This is final because the waitFor callback below reads it. Its first child is the single
		// held row, and that row's texts start with the held party's name.
		final ViewGroup held = (ViewGroup) call.findViewById(R.id.waiting_calls_layout);
		assertTrue(AppDriver.texts(held.getChildAt(0)).startsWith("Bob Brown | "));

		held.getChildAt(0).performClick();
		driver.waitForText(call, R.id.tv_call_displayname, "Bob Brown");
		assertTrue(AppDriver.texts(held.getChildAt(0)).startsWith("Carol Clark | "));

		// Carol hangs up; Bob's call stays and becomes a conference with her number, not with his own
		engine.onCallTerminated(201);
		driver.waitFor("Carol's row to go", new Callable<Boolean>() {
			public Boolean call() {
				return held.getChildCount() == 0;
			}
		});
		// The conference button is used twice, dialling 1002 and then 1003. The first number is
		// the call already up, which is refused with the same-caller toast checked below. The
		// second joins Carol's number into a conference.
		for (int last : new int[] { R.id.button2, R.id.button3 }) {
			call.findViewById(R.id.btn_call_conference).performClick();
			Activity chooser = driver.next(call);
			for (int key : new int[] { R.id.button1, R.id.button0, R.id.button0, last }) {
				chooser.findViewById(key).performClick();
			}
			chooser.findViewById(R.id.voice_button).performClick();
			AppDriver.returnResult(chooser, call);
		}
		assertTrue(ShadowToast.showedToast(call.getString(R.string.operation_not_allowed_for_the_same_caller)));
		// Once the conference forms, the display name shows both names joined by a comma and the
		// number line shows the conference label.
		driver.waitForText(call, R.id.tv_call_displayname, "Bob Brown, Carol Clark");
		assertEquals(call.getString(R.string.btn_call_conference_value), text(call, R.id.tv_call_displaymobile));
		call.findViewById(R.id.btn_manage_conference).performClick();
		ListView participants = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals("Bob Brown | sip:1002@sip.localhost | \nCarol Clark | sip:1003@sip.localhost | \n", AppDriver.rows(participants));
	}
}
