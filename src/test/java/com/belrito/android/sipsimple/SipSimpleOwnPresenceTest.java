/*
 * Sets the user's own presence from the presence bar on the chat tab, then checks what the bar and
 * the engine hold. It next feeds the engine presence updates through AppDriver.fromEngine and
 * checks which of them count as the user's own. The bar's text, message and icon views on the main
 * screen are the observed output. The edit screen reopened at the end must show the state reported
 * by the server. Every step uses the same main activity and engine, so the steps depend on their
 * order.
 */
package com.belrito.android.sipsimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Own SIP SIMPLE presence from the chat tab's presence bar, and the own presence the server reports. */
@RunWith(RobolectricTestRunner.class)
public class SipSimpleOwnPresenceTest {

	private final AppDriver driver = new AppDriver();

	@Test
	public void chosenPresenceIsPublishedAndServerPresenceShown() throws Exception {
		final Activity main = driver.signIn("carol");
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(2);
		main.findViewById(R.id.presenceBar).performClick();
		Activity edit = driver.next(main);
		// Picks busy and types a free-text message; done applies both and is expected to return to
		// the main screen.
		edit.findViewById(R.id.busy).performClick();
		((EditText) edit.findViewById(R.id.message)).setText("in a meeting");
		edit.findViewById(R.id.done).performClick();
		// The bar can update after the click returns, so the test polls presence_text until it
		// shows the busy string.
		driver.waitFor("the presence bar", new Callable<Boolean>() {
			public Boolean call() {
				return main.getString(R.string.busy).equals(text(main, R.id.presence_text));
			}
		});
		assertEquals("in a meeting", text(main, R.id.message));
		assertEquals(R.drawable.status_busy, shadowOf(((ImageView) main.findViewById(R.id.presence_icon)).getDrawable()).getCreatedFromResId());
		final SipSimpleManager engine = ClientCommonApplication.getInstance().getSipSimpleManager();
		// The engine's status after choosing busy is 5. The later check compares against the same
		// value to show the foreign update left it unchanged.
		assertEquals(5, engine.getCurrentUserStatus());

		// a buddy whose user id holds the own user name is someone else
		AppDriver.fromEngine(new Runnable() {
			public void run() {
				SipSimplePresence presence = new SipSimplePresence();
				// This user id starts with the own user name, so a prefix match alone must not be
				// taken as the user's own presence.
				presence.setUserId("sip:caroline@sip.localhost");
				presence.setPresenceMode("away");
				engine.presenceChanged(presence);
			}
		});
		// This is checked right after fromEngine without waiting.
		assertEquals(5, engine.getCurrentUserStatus());

		// the same account goes away on another device; the server reports it as the own presence
		AppDriver.fromEngine(new Runnable() {
			public void run() {
				SipSimplePresence presence = new SipSimplePresence();
				// The exact own SIP URI marks this update as the user's own presence.
				presence.setUserId("sip:carol@sip.localhost");
				presence.setPresenceMode("away");
				presence.setFreeText("back at 3");
				engine.presenceChanged(presence);
			}
		});
		driver.waitFor("the server's own presence", new Callable<Boolean>() {
			public Boolean call() {
				return main.getString(R.string.away).equals(text(main, R.id.presence_text));
			}
		});
		// The free text from the server replaces the message typed earlier.
		assertEquals("back at 3", text(main, R.id.message));
		main.findViewById(R.id.presenceBar).performClick();
		edit = driver.next(main);
		// The reopened edit screen must show the server's mode and text rather than the last local
		// choice.
		assertTrue(((CheckedTextView) edit.findViewById(R.id.away)).isChecked());
		assertEquals("back at 3", ((EditText) edit.findViewById(R.id.message)).getText().toString());
	}

	/**
	 * The casts are unchecked, and an id missing from the layout throws a NullPointerException.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
