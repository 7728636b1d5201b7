/*
 * Exercises the presence editor opened from the presence bar on tab 2. First it sets away mode
 * with a status text and waits until bob's roster reports both. Then it supplies a 300 by 200 blue
 * PNG as the avatar and waits until alice's vCard, loaded over bob's connection, holds a square
 * image whose centre is blue. Native graphics mode is used so bitmaps really encode, decode and
 * report pixel values.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Own presence, status text and avatar, set from the presence bar on the chat tab; bob sees them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresenceEditTest {

	private final AppDriver driver = new AppDriver();

	@After
	public void forgetBob() throws Exception {
		// Runs after the test whether it passed or failed, undoing the befriend call made at its
		// start.
		AppDriver.forget("alice", "bob");
	}

	@Test
	public void awayWithTextThenNewAvatar() throws Exception {
		// The friendship is set up first so that bob's roster can report alice's presence later.
		AppDriver.befriend("alice", "bob");
		final XMPPConnection bob = AppDriver.xmpp("bob");
		final Activity main = driver.signIn("alice");
		AppDriver.tab(main, 2);

		main.findViewById(R.id.presenceBar).performClick();
		Activity edit = driver.next(main);
		edit.findViewById(R.id.away).performClick();
		((EditText) edit.findViewById(R.id.message)).setText("Out for lunch");
		edit.findViewById(R.id.done).performClick();
		// Presence travels over XMPP, so bob's view is polled rather than checked once.
		driver.waitFor("bob seeing alice away, out for lunch", new Callable<Boolean>() {
			public Boolean call() {
				Presence alice = bob.getRoster().getPresence("alice@localhost");
				return alice.getMode() == Presence.Mode.away && "Out for lunch".equals(alice.getStatus());
			}
		});
		// After done, the bar on the main window shows the new mode and status text.
		assertEquals(main.getString(R.string.away), AppDriver.text(main, R.id.presence_text));
		assertEquals("Out for lunch", AppDriver.text(main, R.id.message));

		main.findViewById(R.id.presenceBar).performClick();
		edit = driver.next(main);
		edit.findViewById(R.id.avatar).performClick();
		// Clicking the avatar starts a chooser for a result, and the test then plays the part of
		// the picker.
		ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
		// A 300 by 200 source is not square, so a square avatar afterwards shows the app reshaped
		// the image. The blue fill lets the centre pixel confirm the content came through.
		Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		File file = new File(driver.app().getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(file);
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Hands the saved file's URI back as the chooser's result. The activity the editor starts
		// next is then made to return its result to the editor.
		shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		AppDriver.returnResult(driver.next(edit), edit);
		driver.waitFor("a square blue avatar in alice's vCard", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				VCard card = new VCard();
				card.load(bob, "alice@localhost");
				// The vCard is loaded afresh on every poll, and its avatar bytes are decoded
				// before the shape check.
				return card.getAvatar() != null && square(BitmapFactory.decodeByteArray(card.getAvatar(), 0, card.getAvatar().length));
			}
		});
		// The editor is closed with cancel, and the avatar on the main window's bar must still
		// show the new square image.
		edit.findViewById(R.id.cancel).performClick();
		ImageView avatar = (ImageView) main.findViewById(R.id.presenceBar).findViewById(R.id.avatar);
		assertTrue(square(((BitmapDrawable) avatar.getDrawable()).getBitmap()));
	}

	/**
	 * True when the sides are equal and the exact centre pixel is Color.BLUE. The 300 by 200
	 * source fails on its sides, while a 96 by 96 blue result passes with pixel (48, 48).
	 */
	private static boolean square(Bitmap avatar) {
		return avatar.getWidth() == avatar.getHeight() && avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2) == Color.BLUE;
	}
}
