/*
 * Exercises the contacts tab's buddy list for a SIP SIMPLE user in four steps. The engine adds a
 * buddy and reports his presence. The add screen then creates a second buddy and refuses a
 * duplicate. Finally the row's context menu deletes the first buddy. Engine callbacks go through
 * AppDriver.fromEngine, and waitForRows polls until the list's count settles. Rows are read by
 * building their views from the adapter through row and position. All steps share one ListView and
 * run in order, since each expected row count assumes the previous step's result.
 */
package com.belrito.android.sipsimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.xmpp.android.core.contacts.Contact;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** SIP SIMPLE buddy list on the contacts tab: entries and presence from the engine, add from the menu, remove from a row's menu. */
@RunWith(RobolectricTestRunner.class)
public class SipSimpleBuddiesTest {

	private final AppDriver driver = new AppDriver();

	@Test
	public void buddiesShowPresenceAndAreAddedAndRemoved() throws Exception {
		Activity main = driver.signIn("carol");
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(1);
		// the tab loads its list 100 ms after it is built
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		final ListView buddies = (ListView) main.findViewById(R.id.contactListView);
		assertEquals(View.VISIBLE, buddies.getVisibility());
		final SipSimpleManager engine = ClientCommonApplication.getInstance().getSipSimpleManager();

		// Both callbacks run in one fromEngine block with entriesAdded before presenceChanged, so
		// the presence arrives for a user id already on the list.
		AppDriver.fromEngine(new Runnable() {
			public void run() {
				SipSimpleContactData bob = new SipSimpleContactData();
				bob.setUserId("sip:bob@sip.localhost");
				bob.setUserName("Bob Brown");
				engine.entriesAdded(bob);
				SipSimplePresence presence = new SipSimplePresence();
				presence.setUserId("sip:bob@sip.localhost");
				presence.setPresenceMode("available");
				presence.setFreeText("at my desk");
				engine.presenceChanged(presence);
			}
		});
		waitForRows(buddies, 1);
		View bob = row(buddies, "Bob Brown");
		assertEquals("at my desk", ((TextView) bob.findViewById(R.id.presencemessage)).getText().toString());
		// icon compares drawables by the resource they were created from, so presence mode
		// available must map to status_available.
		assertEquals(R.drawable.status_available, icon(bob));

		shadowOf(main).clickMenuItem(R.id.addcontact);
		Activity add = driver.next(main);
		((EditText) add.findViewById(R.id.displayname)).setText("Dave Davis");
		((EditText) add.findViewById(R.id.chat_id)).setText("dave");
		// The toast is contact_addtrue formatted with the chat id, dave, not with the display
		// name.
		add.findViewById(R.id.ok).performClick();
		waitForRows(buddies, 2);
		assertEquals(add.getString(R.string.contact_addtrue, "dave"), ShadowToast.getTextOfLatestToast());
		// After a successful add the add screen finishes itself.
		assertTrue(add.isFinishing());
		// A buddy added from the menu has no presence yet, so the offline icon is shown.
		assertEquals(R.drawable.status_offline, icon(row(buddies, "Dave Davis")));

		// Bob again, under another name: he is on the list already and keeps his name
		shadowOf(main).clickMenuItem(R.id.addcontact);
		add = driver.next(main);
		((EditText) add.findViewById(R.id.displayname)).setText("Robert");
		((EditText) add.findViewById(R.id.chat_id)).setText("bob");
		// The duplicate is found by chat id. The add screen stays open, which is why it is closed
		// with back.
		add.findViewById(R.id.ok).performClick();
		assertEquals(add.getString(R.string.search_exists, "bob"), ShadowToast.getTextOfLatestToast());
		driver.back(add);

		// showContextMenuForChild needs an attached child view. getChildAt is given the adapter
		// position, which equals the child index only while the list starts at position 0.
		buddies.showContextMenuForChild(buddies.getChildAt(position(buddies, "Bob Brown")));
		driver.waitFor("the row's menu", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof AlertDialog;
			}
		});
		// The row's menu is an AlertDialog whose list items are MenuItem objects. The item titled
		// contextmenu_deletecontact is clicked, then the confirmation's positive button.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (main.getString(R.string.contextmenu_deletecontact).equals(((MenuItem) items.getItemAtPosition(i)).getTitle())) {
				items.performItemClick(null, i, i);
			}
		}
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForRows(buddies, 1);
		// One row is left after the deletion, and it must be the buddy added from the menu.
		assertEquals("Dave Davis", ((Contact) buddies.getItemAtPosition(0)).getDisplayName());
	}

	private void waitForRows(final ListView buddies, final int count) throws Exception {
		driver.waitFor(count + " buddies", new Callable<Boolean>() {
			public Boolean call() {
				return buddies.getCount() == count;
			}
		});
	}

	/**
	 * Searches adapter items by display name rather than views, so it also finds rows that are not
	 * laid out; no match fails the test.
	 */
	private static int position(ListView buddies, String name) {
		for (int i = 0; i < buddies.getCount(); i++) {
			if (name.equals(((Contact) buddies.getItemAtPosition(i)).getDisplayName())) {
				return i;
			}
		}
		throw new AssertionError("no buddy " + name);
	}

	private static View row(ListView buddies, String name) {
		return buddies.getAdapter().getView(position(buddies, name), null, buddies);
	}

	/**
	 * Reads the resource id the presence icon's drawable was created from, so icons are compared
	 * by drawable resource.
	 */
	private static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.presenceicon)).getDrawable()).getCreatedFromResId();
	}
}
