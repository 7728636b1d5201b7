package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 1:1 chat with bob, a plain Smack connection: his message in the chat list and the notification,
 * typing notices, a smiley, the history kept and cleared, mark all as read, the chat removed.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleChatTest {

	private final AppDriver driver = new AppDriver();

	private final List<String> bobGot = new ArrayList<String>();

	@Test
	public void chatWithBob() throws Exception {
		Activity main = driver.signIn("alice");
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("chat");
		ListView chats = (ListView) main.findViewById(R.id.chat_tab_listview);
		XMPPConnection bob = AppDriver.xmpp("bob", "chat-test");
		Chat bobChat = bob.getChatManager().createChat("alice@localhost", new MessageListener() {
			public void processMessage(Chat chat, Message message) {
				synchronized (bobGot) {
					bobGot.add(message.toXML());
				}
			}
		});

		// bob's message: an unread row in the chat list and a notification that opens the chat
		String hello = "hello-" + System.nanoTime();
		bobChat.sendMessage(hello);
		driver.waitFor("bob's message in the chat list", shows(chats, hello));
		assertEquals(View.VISIBLE, badge(chats, hello));
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class,
				shadowOf(messageNotification(main).contentIntent).getSavedIntent()).setup().get();
		((MainActivity) main).onNewIntent(shadowOf(launcher).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Activity chat = open(main, SingleChatActivity.class);
		ListView history = (ListView) chat.findViewById(android.R.id.list);
		assertTrue(texts(history).contains(hello));
		assertNull(messageNotification(main));

		// typing tells bob; the smiley picked from the panel goes as its text
		EditText edit = (EditText) chat.findViewById(R.id.edit_chat_msg);
		edit.requestFocus();
		edit.setText("hi ");
		edit.setSelection(3);
		driver.waitFor("bob to see alice typing", bobGot("composing"));
		chat.findViewById(R.id.chat_smileys).performClick();
		AppDriver.find(chat.findViewById(R.id.smileysLayout), GridView.class).performItemClick(null, 3, 3);
		chat.findViewById(R.id.btn_chat_send).performClick();
		driver.waitFor("bob to get alice's message", bobGot("<body>hi :-)</body>"));

		// bob typing shows on alice's screen; his answer comes into the open chat
		ChatStateManager.getInstance(bob).setCurrentState(ChatState.composing, bobChat);
		final View typing = chat.findViewById(R.id.is_typing_text_view);
		driver.waitFor("the typing notice", new Callable<Boolean>() {
			public Boolean call() {
				return typing.getVisibility() == View.VISIBLE;
			}
		});
		String answer = "answer-" + System.nanoTime();
		bobChat.sendMessage(answer);
		driver.waitFor("bob's answer in the chat", shows(history, answer));

		// reopened from the chat list, the chat shows the stored history (a smiley as its image)
		driver.back(chat);
		int row = position(chats, answer);
		chats.performItemClick(null, row, 0);
		chat = open(main, SingleChatActivity.class);
		history = (ListView) chat.findViewById(android.R.id.list);
		assertTrue(texts(history).containsAll(Arrays.asList(hello, "hi \uFFFC", answer)));

		// clear history from the chat's menu: gone now and when reopened
		shadowOf(chat).clickMenuItem(R.id.clear_history);
		final ListView cleared = history;
		driver.waitFor("an empty history", new Callable<Boolean>() {
			public Boolean call() {
				return texts(cleared).isEmpty();
			}
		});
		driver.back(chat);
		chats.performItemClick(null, row, 0);
		chat = open(main, SingleChatActivity.class);
		assertTrue(texts((ListView) chat.findViewById(android.R.id.list)).isEmpty());
		driver.back(chat);

		// a message to the closed chat is unread until "mark all as read"
		String later = "later-" + System.nanoTime();
		bobChat.sendMessage(later);
		driver.waitFor("the unread message", shows(chats, later));
		assertEquals(View.VISIBLE, badge(chats, later));
		shadowOf(main).clickMenuItem(R.id.mark_all_read);
		assertEquals(View.GONE, badge(chats, later));
		assertNull(messageNotification(main));

		// a long press on the row removes the chat from the list
		AppDriver.contextMenu(chats, position(chats, later), main.getString(R.string.remove_chat));
		driver.waitFor("the chat to leave the list", new Callable<Boolean>() {
			public Boolean call() {
				return position(chats, later) < 0;
			}
		});
		bob.disconnect();
	}

	private static Notification messageNotification(Activity main) {
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			if (notification.contentIntent != null && MainActivity.ACTION_XMPP_MESSAGE.equals(
					shadowOf(notification.contentIntent).getSavedIntent().getAction())) {
				return notification;
			}
		}
		return null;
	}

	/** Builds the activities the app started until one of the type comes. */
	private Activity open(Activity from, Class<? extends Activity> type) {
		Activity next;
		do {
			next = driver.next(from);
		} while (next != null && !type.isInstance(next));
		return next;
	}

	private Callable<Boolean> bobGot(final String what) {
		return new Callable<Boolean>() {
			public Boolean call() {
				synchronized (bobGot) {
					return bobGot.toString().contains(what);
				}
			}
		};
	}

	private static int badge(ListView chats, String text) {
		return row(chats, position(chats, text)).findViewById(R.id.msg_badge).getVisibility();
	}

	static Callable<Boolean> shows(final ListView list, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return position(list, text) >= 0;
			}
		};
	}

	/** The position of the first row that shows the text, or -1. */
	static int position(ListView list, String text) {
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			if (texts(row(list, i)).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** A row as the list's adapter binds it. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** What the rows (not the header) of a list show; a smiley shows as its image (U+FFFC). */
	static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			texts.addAll(texts(row(list, i)));
		}
		return texts;
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().replace('\u00a0', ' ').trim();
			if (!text.isEmpty()) {
				texts.add(text);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
