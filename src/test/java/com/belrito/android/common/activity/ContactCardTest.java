/*
 * Opens bob's card from alice's contact list and uses each action on it, checking the results in
 * the app and through both XMPP connections. befriend sets up the pair first, and bob publishes an
 * away presence whose status text the card must show. The @After forget removes the pair again
 * even when an assertion fails. Later steps read alice's stored address book and roster, and bob's
 * roster, to confirm the favourite, the rename and the removal.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A buddy's card from the contacts tab: presence, chat, call, favourite, edit, remove. */
@RunWith(RobolectricTestRunner.class)
public class ContactCardTest {

	private final AppDriver driver = new AppDriver();

	@After
	public void forgetBob() throws Exception {
		AppDriver.forget("alice", "bob");
	}

	@Test
	public void chatCallFavouriteEditAndRemove() throws Exception {
		AppDriver.befriend("alice", "bob");
		final XMPPConnection bob = AppDriver.xmpp("bob");
		final XMPPConnection alice = AppDriver.xmpp("alice");
		// This is sent before alice signs in, so the card must show a status that was already
		// known at sign-in.
		bob.sendPacket(new Presence(Presence.Type.available, "In a meeting", 0, Presence.Mode.away));
		Activity main = driver.signIn("alice");
		AppDriver.tab(main, 1);
		final ListView list = (ListView) main.findViewById(R.id.contactListView);
		// bob is expected as the list's last row. The wait ends once that row is an
		// ExtendedContact, and the click below uses the same position.
		driver.waitFor("bob in the address book", new Callable<Boolean>() {
			public Boolean call() {
				return list.getItemAtPosition(list.getCount() - 1) instanceof ExtendedContact;
			}
		});
		list.performItemClick(null, list.getCount() - 1, 0);
		final Activity card = driver.next(main);
		driver.waitForText(card, R.id.free_text, "In a meeting");
		assertEquals("bob@localhost", AppDriver.text(card, R.id.chat_link));

		card.findViewById(R.id.chat).performClick();
		// getNextStartedActivity consumes the chat intent, so the later peek sees only the
		// activity the call button starts.
		Intent chat = shadowOf(card).getNextStartedActivity();
		assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("bob@localhost", chat.getStringExtra("com.belrito.android.common.activity.EXTRA_FROM"));
		card.findViewById(R.id.voice_call_work).performClick();
		driver.waitFor("the call screen", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(card).peekNextStartedActivity() != null;
			}
		});
		assertEquals(VideoCallActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());

		card.findViewById(R.id.favorites).performClick();
		driver.waitForText(card, R.id.favorites_text, card.getString(R.string.remove_from_favorites));
		shadowOf(card).clickMenuItem(R.id.edit);
		EditText name = (EditText) card.findViewById(R.id.displayname_edit);
		shadowOf(card).setCurrentFocus(name);
		name.setText("Bobby");
		card.findViewById(R.id.ok_button).performClick();
		// Favourite and rename are confirmed in one poll: exactly one stored favourite named
		// Bobby, and alice's roster entry for bob renamed to Bobby.
		driver.waitFor("Bobby stored as a favourite and renamed in the roster", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Addressbook stored = AppDriver.storedAddressBook(alice);
				return stored.getFavorites().getContacts().size() == 1
						&& "Bobby".equals(stored.getFavorites().getContacts().get(0).getDisplayName())
						&& "Bobby".equals(alice.getRoster().getEntry("bob@localhost").getName());
			}
		});
		assertEquals("Bobby", AppDriver.text(card, R.id.name_view));

		shadowOf(card).clickMenuItem(R.id.remove);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Removal is checked from bob's side, where his entry for alice falls to no subscription,
		// and from alice's stored contact list, which must be empty.
		driver.waitFor("bob removed from roster and address book", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return AppDriver.type(bob, "alice@localhost") == RosterPacket.ItemType.none
						&& AppDriver.storedAddressBook(alice).getContactList().isEmpty();
			}
		});
		assertTrue(card.isFinishing());
	}
}
