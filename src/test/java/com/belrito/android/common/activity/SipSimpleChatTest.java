/*
 * Follows a SIP SIMPLE chat from carol's side. Dave is added to the engine's contacts, and a
 * message from him is delivered through AppDriver.fromEngine, which raises a notification. The tap
 * is replayed through LauncherActivity and MainActivity.onNewIntent, opening SipSimpleChatActivity
 * with that one message. A typed reply and a second incoming message each add a history row,
 * counted without headers. The reply is then checked in the engine's stored history and the latest
 * message in the list item.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.sipsimple.SipSimpleContactData;
import com.belrito.android.sipsimple.SipSimpleManager;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** SIP SIMPLE 1:1 chat: a message from a buddy raises a notification that opens the chat; replies go through the engine. */
@RunWith(RobolectricTestRunner.class)
public class SipSimpleChatTest {

	/**
	 * Dave's SIP address is used as the contact id, the sender of incoming messages and the key
	 * for the stored history.
	 */
	private static final String DAVE = "sip:dave@sip.localhost";

	private final AppDriver driver = new AppDriver();

	@Test
	public void notificationOpensChatWhereMessagesAreSentAndReceived() throws Exception {
		Activity main = driver.signIn("carol");
		final SipSimpleManager engine = ClientCommonApplication.getInstance().getSipSimpleManager();
		// Dave becomes a known contact before his first message arrives.
		AppDriver.fromEngine(new Runnable() {
			public void run() {
				SipSimpleContactData dave = new SipSimpleContactData();
				dave.setUserId(DAVE);
				dave.setUserName("Dave Davis");
				engine.entriesAdded(dave);
			}
		});
		receive(engine, "are you there?");
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first posted notification is the one checked, and its title must be the new-messages
		// title.
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(main.getString(R.string.notify_new_messages_title), shadowOf(notification).getContentTitle());

		// the notification opens the launcher, which hands it to the running main window
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class, tapped).setup().get();
		((MainActivity) main).onNewIntent(shadowOf(launcher).getNextStartedActivity());
		// Runs 100 ms of main-looper time so the chat start posted by onNewIntent takes place.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Activity chat = driver.next(main);
		assertTrue(chat instanceof SipSimpleChatActivity);
		final ListView history = (ListView) chat.findViewById(android.R.id.list);
		// getCount includes header rows, so they are subtracted to count messages only.
		assertEquals(1, history.getCount() - history.getHeaderViewsCount());

		((EditText) chat.findViewById(R.id.edit_chat_msg)).setText("yes, here");
		chat.findViewById(R.id.btn_chat_send).performClick();
		waitForMessages(history, 2);
		receive(engine, "great");
		waitForMessages(history, 3);
		// Stored in arrival order: dave's first message at 0, the reply at 1 and "great" at 2.
		List<DBMessage> messages = engine.getContactHistory(DAVE);
		assertEquals("yes, here", messages.get(1).getMessage());
		// The header count plus 2 is the third message row, the second incoming one.
		assertEquals("great", ((DBMessage) history.getItemAtPosition(history.getHeaderViewsCount() + 2)).getMessage());
	}

	/**
	 * Delivers text from DAVE through onMessageReceived, stamped with the current time, on the
	 * engine's side via fromEngine.
	 */
	private static void receive(final SipSimpleManager engine, final String text) throws Exception {
		AppDriver.fromEngine(new Runnable() {
			public void run() {
				engine.onMessageReceived(DAVE, text, 0, System.currentTimeMillis());
			}
		});
	}

	/**
	 * Waits for exactly count message rows. For example, 2 after the reply means dave's first
	 * message plus the reply.
	 */
	private void waitForMessages(final ListView history, final int count) throws Exception {
		driver.waitFor(count + " messages", new Callable<Boolean>() {
			public Boolean call() {
				return history.getCount() - history.getHeaderViewsCount() == count;
			}
		});
	}
}
