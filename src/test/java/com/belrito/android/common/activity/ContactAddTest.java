/*
 * Walks alice's subscription with bob through a full cycle and checks each step from bob's side
 * through his own XMPP connection. bob's roster entry for alice is polled for its subscription
 * type, which goes from, both, to, both and then none, and alice's stored address book is read
 * back to confirm the names. forget runs before the test and again in @After, so a subscription
 * left over from an earlier run cannot skew the first wait.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.belrito.xmpp.android.extended.ExtendedContact;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A contact added from the contacts tab goes to the roster and the address book in private storage;
 * bob's request is answered in DialogActivity; unsubscribe, subscribe and remove from the row's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactAddTest {

	private final AppDriver driver = new AppDriver();

	@After
	public void forgetBob() throws Exception {
		AppDriver.forget("alice", "bob");
	}

	@Test
	public void addAnswerUnsubscribeSubscribeAndRemove() throws Exception {
		AppDriver.forget("alice", "bob");
		final XMPPConnection bob = AppDriver.xmpp("bob");
		final XMPPConnection alice = AppDriver.xmpp("alice");
		Activity main = driver.signIn("alice");
		AppDriver.tab(main, 1);
		final ListView list = (ListView) main.findViewById(R.id.contactListView);

		shadowOf(main).clickMenuItem(R.id.addcontact);
		Activity add = driver.next(main);
		((EditText) add.findViewById(R.id.displayname)).setText("Bob Test");
		((EditText) add.findViewById(R.id.chat_id)).setText("bob");
		add.findViewById(R.id.ok).performClick();
		// bob's client grants alice's request itself
		waitForBobsView("alice subscribed to bob", RosterPacket.ItemType.from, bob);
		driver.waitFor("Bob Test listed and stored", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The list and the stored book are checked in the same poll, so the wait ends only
				// when both hold at once.
				return bobPosition(list) > 0 && storedNames(alice).equals("[Bob Test]");
			}
		});
		assertTrue(add.isFinishing());

		// bob asking to subscribe to alice should make the app start a DialogActivity. The wait
		// peeks at the application's started-activity queue without consuming it, so driver.next
		// can still take that activity afterwards.
		bob.getRoster().createEntry("alice@localhost", "Alice", null);
		driver.waitFor("bob's request", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(driver.app()).peekNextStartedActivity() != null;
			}
		});
		assertTrue(driver.next(main) instanceof DialogActivity);
		AlertDialog request = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Bob Brown " + main.getString(R.string.buddy_request_message), shadowOf(request).getMessage().toString());
		request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForBobsView("a mutual subscription", RosterPacket.ItemType.both, bob);

		// The row is looked up again before each context menu rather than kept from earlier, so a
		// change in row order cannot send the action to the wrong contact.
		AppDriver.contextMenu(list, bobPosition(list), main.getString(R.string.contextmenu_unsubscribe));
		waitForBobsView("alice unsubscribed from bob", RosterPacket.ItemType.to, bob);
		AppDriver.contextMenu(list, bobPosition(list), main.getString(R.string.contextmenu_subscribe));
		waitForBobsView("alice subscribed again", RosterPacket.ItemType.both, bob);

		AppDriver.contextMenu(list, bobPosition(list), main.getString(R.string.contextmenu_deletecontact));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForBobsView("no subscription left either way", RosterPacket.ItemType.none, bob);
		driver.waitFor("Bob Test gone from the list and the stored address book", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return bobPosition(list) < 0 && storedNames(alice).equals("[]");
			}
		});
	}

	/**
	 * Polls until bob's roster entry for alice carries the given subscription type. The what
	 * string names the wait.
	 */
	private void waitForBobsView(String what, final RosterPacket.ItemType type, final XMPPConnection bob) throws Exception {
		driver.waitFor(what, new Callable<Boolean>() {
			public Boolean call() {
				return AppDriver.type(bob, "alice@localhost") == type;
			}
		});
	}

	/**
	 * Joins the display names of the stored contacts with ", " and wraps them in brackets. No
	 * contacts gives "[]", and a single Bob Test gives "[Bob Test]", which are the two strings the
	 * waits compare against.
	 */
	private static String storedNames(XMPPConnection alice) throws Exception {
		StringBuilder names = new StringBuilder();
		for (Contact contact : AppDriver.storedAddressBook(alice).getContactList()) {
			names.append(names.length() == 0 ? "" : ", ").append(contact.getDisplayName());
		}
		return "[" + names + "]";
	}

	/**
	 * Scans from the last row upwards and returns the first row that is an ExtendedContact whose
	 * JID list holds bob@localhost. Rows of any other type are passed over, and -1 means no match.
	 */
	private static int bobPosition(ListView list) {
		for (int i = list.getCount() - 1; i >= 0; i--) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof ExtendedContact && ((ExtendedContact) item).getJidList().contains("bob@localhost")) {
				return i;
			}
		}
		return -1;
	}
}
