/*
 * Opens a SIP SIMPLE buddy's contact card from the buddy-list tab. Dave is added with away
 * presence and free text through fromEngine. The card then shows his name, the mode joined to the
 * text, and his SIP address. A rename from the edit menu goes through the engine and must show on
 * both the card and the buddy-list entry. The chat button then opens SipSimpleChatActivity under
 * the new name.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.sipsimple.SipSimpleContactData;
import com.belrito.android.sipsimple.SipSimpleManager;
import com.belrito.android.sipsimple.SipSimplePresence;
import com.belrito.xmpp.android.core.contacts.Contact;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Contact card of a SIP SIMPLE buddy opened from the buddy list: presence, rename through the engine, chat. */
@RunWith(RobolectricTestRunner.class)
public class SipSimpleContactCardTest {

	private final AppDriver driver = new AppDriver();

	@Test
	public void cardShowsPresenceRenamesAndOpensChat() throws Exception {
		Activity main = driver.signIn("carol");
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(1);
		// the tab loads its list 100 ms after it is built
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		final ListView buddies = (ListView) main.findViewById(R.id.contactListView);
		final SipSimpleManager engine = ClientCommonApplication.getInstance().getSipSimpleManager();
		AppDriver.fromEngine(new Runnable() {
			public void run() {
				SipSimpleContactData dave = new SipSimpleContactData();
				dave.setUserId("sip:dave@sip.localhost");
				dave.setUserName("Dave Davis");
				engine.entriesAdded(dave);
				SipSimplePresence presence = new SipSimplePresence();
				presence.setUserId("sip:dave@sip.localhost");
				presence.setPresenceMode("away");
				presence.setFreeText("at lunch");
				engine.presenceChanged(presence);
			}
		});
		driver.waitFor("Dave in the buddy list", new Callable<Boolean>() {
			public Boolean call() {
				// Exactly one row, so the wait expects carol's list to hold only dave.
				return buddies.getCount() == 1;
			}
		});

		// Row 0 is clicked with its own view, as a tap on dave would be.
		buddies.performItemClick(buddies.getChildAt(0), 0, 0);
		final Activity card = driver.next(main);
		assertTrue(card instanceof ViewContactActivity);
		assertEquals("Dave Davis", text(card, R.id.name_view));
		// Mode "away" is shown as "Away" and joined to the free text with " - ".
		assertEquals("Away - at lunch", text(card, R.id.free_text));
		assertEquals("sip:dave@sip.localhost", text(card, R.id.chat_link));

		shadowOf(card).clickMenuItem(R.id.edit);
		EditText name = (EditText) card.findViewById(R.id.displayname_edit);
		// The name field gets focus, as a user tapping it would, before the text is entered.
		shadowOf(card).setCurrentFocus(name);
		name.setText("Dave D.");
		card.findViewById(R.id.ok_button).performClick();
		// The new name comes back through the engine, so the card is polled.
		driver.waitFor("the engine's rename on the card", new Callable<Boolean>() {
			public Boolean call() {
				return "Dave D.".equals(text(card, R.id.name_view));
			}
		});
		// The buddy list's Contact carries the new display name as well.
		assertEquals("Dave D.", ((Contact) buddies.getItemAtPosition(0)).getDisplayName());

		card.findViewById(R.id.chat).performClick();
		Activity chat = driver.next(card);
		assertTrue(chat instanceof SipSimpleChatActivity);
		assertEquals("Dave D.", text(chat, R.id.tv_chat_displayname));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
