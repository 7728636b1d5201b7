/*
 * Sets up a second XMPP account with a red PNG avatar and an away presence with a note. It then
 * signs in as the first user and polls the contacts tab until the buddy's row shows that note, the
 * away icon and the avatar pixels. Next it adds and removes the buddy as a favourite through the
 * row's context menu. After each change it waits until the address book stored for the first
 * account agrees, then checks the list's first header. bobPosition and bobRow find the buddy by
 * JID rather than by view, and the @After method calls AppDriver.forget for the same pair that
 * befriend linked.
 */
package com.welmelin.android.common.tab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;
import com.belrito.xmpp.android.extended.ExtendedContact;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The buddy list on the contacts tab: a subscribed buddy's presence, note and avatar; favourites kept in the address book. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuddyListTest {

	private final AppDriver driver = new AppDriver();

	@After
	public void forgetBob() throws Exception {
		AppDriver.forget("alice", "bob");
	}

	@Test
	public void buddyShowsPresenceAndAvatarAndBecomesFavourite() throws Exception {
		AppDriver.befriend("alice", "bob");
		XMPPConnection bob = AppDriver.xmpp("bob");
		// A 40 by 40 bitmap filled with red. PNG is lossless, so any pixel, such as (10, 10), must
		// read back as exactly Color.RED.
		Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		VCard card = new VCard();
		card.setAvatar(png.toByteArray(), "image/png");
		// The vCard and the presence are sent from the buddy's own connection before the first
		// user signs in, so the list must show state that existed at login.
		card.save(bob);
		bob.sendPacket(new Presence(Presence.Type.available, "In a meeting", 0, Presence.Mode.away));

		final Activity main = driver.signIn("alice");
		AppDriver.tab(main, 1);
		final ListView list = (ListView) main.findViewById(R.id.contactListView);
		driver.waitFor("bob away, with his note and avatar", new Callable<Boolean>() {
			public Boolean call() {
				View row = bobRow(list);
				// Returns false until the row exists and shows the note, which keeps the wait
				// polling.
				if (row == null || !"In a meeting".equals(((TextView) row.findViewById(R.id.presencemessage)).getText().toString())) {
					return false;
				}
				ImageView avatar = (ImageView) row.findViewById(R.id.avatar);
				// The away mode must map to status_away, and the avatar must be a BitmapDrawable
				// with a red pixel, which shows the vCard image was decoded.
				return shadowOf(((ImageView) row.findViewById(R.id.presenceicon)).getDrawable()).getCreatedFromResId() == R.drawable.status_away
						&& avatar.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(10, 10) == Color.RED;
			}
		});

		final XMPPConnection alice = AppDriver.xmpp("alice");
		AppDriver.contextMenu(list, bobPosition(list), main.getString(R.string.add_to_favorites));
		driver.waitFor("bob among the stored favourites", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The stored address book is read through the first user's own connection, so the
				// wait checks stored data and not only the screen.
				return !AppDriver.storedAddressBook(alice).getFavorites().getContacts().isEmpty();
			}
		});
		// With a favourite, the list starts with the favorites header and the buddy follows at
		// position 1.
		assertEquals(main.getString(R.string.favorites), list.getItemAtPosition(0));
		assertEquals("bob@localhost", ((ExtendedContact) list.getItemAtPosition(1)).getJidList().get(0));
		assertEquals(View.VISIBLE, bobRow(list).findViewById(R.id.favoriteBuddyImageView).getVisibility());

		AppDriver.contextMenu(list, bobPosition(list), main.getString(R.string.remove_from_favorites));
		driver.waitFor("no stored favourites", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return AppDriver.storedAddressBook(alice).getFavorites().getContacts().isEmpty();
			}
		});
		// Once the favourite is removed, the list starts with the all header again.
		assertEquals(main.getString(R.string.all), list.getItemAtPosition(0));
	}

	/** Bob's row under "All" (favourites come first), or -1. */
	private static int bobPosition(ListView list) {
		// Searching backwards returns the last entry holding the JID; for example, it returns 3
		// rather than 1 when the buddy is listed twice.
		for (int i = list.getCount() - 1; i >= 0; i--) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof ExtendedContact && ((ExtendedContact) item).getJidList().contains("bob@localhost")) {
				return i;
			}
		}
		return -1;
	}

	private static View bobRow(ListView list) {
		int position = bobPosition(list);
		// The adapter position becomes a child index by subtracting the first visible position,
		// and a row off screen gives null from getChildAt.
		return position < 0 ? null : list.getChildAt(position - list.getFirstVisiblePosition());
	}
}
