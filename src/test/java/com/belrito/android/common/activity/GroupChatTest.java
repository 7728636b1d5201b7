/*
 * Runs a group chat between the app, signed in as alice, and bob, a separate Smack connection with
 * its own resource. It covers room creation, participants, messages both ways, leaving and
 * rejoining, and invitations accepted and declined. bobHeard collects what bob's listeners observe
 * under its own lock, since those listeners may be called off the test thread, and
 * bobHeard(String) turns a phrase into a wait condition. open is how each screen the app starts is
 * found. Suffixes from nanoTime keep messages and room names from matching what earlier runs left
 * behind.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Group chat with bob, a plain Smack connection: a room made from the 1:1 chat's menu with bob
 * invited, participants, messages both ways, leave; bob's invitations joined and declined.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

	private final AppDriver driver = new AppDriver();

	private Activity main;

	private final List<String> bobHeard = new ArrayList<String>();

	@Test
	public void roomsWithBob() throws Exception {
		main = driver.signIn("alice");
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("chat");
		ListView chats = (ListView) main.findViewById(R.id.chat_tab_listview);
		XMPPConnection bob = AppDriver.xmpp("bob", "group-test");
		bob.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				// The invitation's room address is recorded so that the later wait can match this
				// exact room.
				heard("invited to " + ((GroupChatInvitation) packet.getExtension("x", "jabber:x:conference")).getRoomAddress());
			}
		}, new PacketExtensionFilter("x", "jabber:x:conference"));

		// "create group chat" in the 1:1 chat makes a room with a name from the server and invites bob
		String hello = "hello-" + System.nanoTime();
		bob.getChatManager().createChat("alice@localhost", null).sendMessage(hello);
		driver.waitFor("bob's message", SingleChatTest.shows(chats, hello));
		// position finds the row that holds bob's message. Clicking it opens the 1:1 chat whose
		// menu creates the group chat.
		chats.performItemClick(null, SingleChatTest.position(chats, hello), 0);
		shadowOf(open(SingleChatActivity.class, null)).clickMenuItem(R.id.group_chat);
		Activity room = open(GroupChatActivity.class, null);
		String roomJid = room.getIntent().getStringExtra(DialogActivity.EXTRA_FROM);
		// The JID is also passed as the assertion's message, so a failure prints the name that
		// came back.
		assertTrue(roomJid, roomJid.matches(".+-unique-.+@conference\\.localhost"));
		driver.waitFor("bob's invitation", bobHeard("invited to " + roomJid));

		// bob comes in: alice sees him arrive and among the participants
		MultiUserChat bobInRoom = new MultiUserChat(bob, roomJid);
		bobInRoom.join("bob");
		final ListView history = (ListView) room.findViewById(android.R.id.list);
		driver.waitFor("bob's arrival", SingleChatTest.shows(history, "bob " + room.getString(R.string.group_chat_joined)));
		room.findViewById(R.id.btn_participants).performClick();
		driver.waitFor("the participants", new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// bob's nick, or his name when alice has him as a contact
				return dialog != null && dialog.getListView() != null
						&& SingleChatTest.texts(dialog.getListView()).toString().toLowerCase().contains("bob");
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// messages both ways
		String fromAlice = "to-all-" + System.nanoTime();
		((EditText) room.findViewById(R.id.edit_chat_msg)).setText(fromAlice);
		room.findViewById(R.id.btn_chat_send).performClick();
		// Other room traffic can arrive first, so messages are read until alice's body turns up. A
		// 10 s read with nothing leaves got null, and the assertion below then fails.
		Message got;
		do {
			got = (Message) bobInRoom.nextMessage(10000);
		} while (got != null && !fromAlice.equals(got.getBody()));
		assertNotNull("bob got no message from alice", got);
		String fromBob = "from-bob-" + System.nanoTime();
		bobInRoom.sendMessage(fromBob);
		driver.waitFor("bob's message in the room", SingleChatTest.shows(history, fromBob));

		// bob leaves and comes back: alice is told once of each
		bobInRoom.leave();
		bobInRoom.join("bob");
		final String joined = "bob " + room.getString(R.string.group_chat_joined);
		driver.waitFor("bob's return", new Callable<Boolean>() {
			public Boolean call() {
				// The count of 2 covers the first arrival and the return. The left notice is
				// counted only after that, when it should already be listed.
				return Collections.frequency(SingleChatTest.texts(history), joined) == 2;
			}
		});
		assertEquals(1, Collections.frequency(SingleChatTest.texts(history), "bob " + room.getString(R.string.group_chat_left)));

		// leave from the room's menu: bob sees alice go
		shadowOf(room).clickMenuItem(R.id.leave_chat);
		assertTrue(room.isFinishing());
		// Only bob is still in the room, so its occupant count falls to exactly 1.
		driver.waitFor("alice to leave", occupants(bobInRoom, 1));

		// bob invites alice to his room, whose name holds hers: she joins and hears him
		MultiUserChat bobsRoom = bobsRoom(bob);
		bobsRoom.invite("alice@localhost", "join us");
		// Accepting should make the app open the room's screen, which open finds by the room JID.
		answer(bobsRoom, DialogInterface.BUTTON_POSITIVE);
		Activity bobsRoomScreen = open(GroupChatActivity.class, bobsRoom.getRoom());
		driver.waitFor("alice in bob's room", occupants(bobsRoom, 2));
		String inBobsRoom = "in-bobs-room-" + System.nanoTime();
		bobsRoom.sendMessage(inBobsRoom);
		driver.waitFor("bob's message in his room", SingleChatTest.shows((ListView) bobsRoomScreen.findViewById(android.R.id.list), inBobsRoom));

		// another invitation, declined: bob is told
		bobsRoom = bobsRoom(bob);
		bobsRoom.addInvitationRejectionListener(new InvitationRejectionListener() {
			public void invitationDeclined(String invitee, String reason) {
				heard("declined by " + invitee);
			}
		});
		bobsRoom.invite("alice@localhost", "join us");
		answer(bobsRoom, DialogInterface.BUTTON_NEGATIVE);
		driver.waitFor("the refusal", bobHeard("declined by alice@localhost"));
		bob.disconnect();
	}

	private void heard(String what) {
		synchronized (bobHeard) {
			bobHeard.add(what);
		}
	}

	private Callable<Boolean> bobHeard(final String what) {
		return new Callable<Boolean>() {
			public Boolean call() {
				synchronized (bobHeard) {
					return bobHeard.toString().contains(what);
				}
			}
		};
	}

	/**
	 * Builds a wait condition that holds only when the room's occupant count is exactly count, not
	 * at least count.
	 */
	private static Callable<Boolean> occupants(final MultiUserChat room, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return room.getOccupantsCount() == count;
			}
		};
	}

	/** A new room of bob's; joining makes it, as Smack 3.2.1's create() misreads the server's answer (see createRoom). */
	private static MultiUserChat bobsRoom(XMPPConnection bob) throws Exception {
		// nanoTime gives each call a fresh room. Joining creates it, and submitting an empty
		// submit form accepts the default configuration, which lets alice enter.
		MultiUserChat room = new MultiUserChat(bob, "bobs-room-for-alice-" + System.nanoTime() + "@conference.localhost");
		room.join("bob");
		room.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
		return room;
	}

	/** Presses a button of the dialog that the app shows for the invitation to the room. */
	private void answer(MultiUserChat room, int button) throws Exception {
		// The invitation arrives as a DialogActivity for this room, which open matches on
		// EXTRA_ROOM.
		open(DialogActivity.class, room.getRoom());
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	/**
	 * Waits for the app to start an activity of the type (for the room, if one is given) and builds
	 * it and those started before it.
	 */
	private Activity open(final Class<? extends Activity> type, final String room) throws Exception {
		// A one-slot array lets the anonymous Callable hand the found activity back to this
		// method.
		final Activity[] opened = new Activity[1];
		driver.waitFor(type.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				Activity next;
				// Each started activity that does not match is taken and dropped, so screens
				// opened earlier cannot block the search. The loop stops when driver.next gives
				// null, and the poll then tries again.
				while ((next = driver.next(main)) != null) {
					if (type.isInstance(next) && (room == null || room.equals(next.getIntent().getStringExtra(
							type == DialogActivity.class ? DialogActivity.EXTRA_ROOM : DialogActivity.EXTRA_FROM)))) {
						opened[0] = next;
						return true;
					}
				}
				return false;
			}
		});
		return opened[0];
	}
}
