/*
 * Drives the call log tab of a signed-in user end to end under Robolectric. It lists the server's
 * call logs, switches the missed, received and placed filters, and opens a log's contact card to
 * check its SMS, add-contact and call actions. It then deletes one log and finally all of them.
 * The shared AppDriver signs in and reads the list rows. restoreCallLogs runs before and after the
 * test so every run starts from the same six logs, even though the test deletes them. The phone
 * book provider is registered before sign-in so that a caller's number can be resolved to a
 * phone-book name.
 */
package com.welmelin.android.common.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.android.providers.contacts.PhoneBookProvider;
import com.belrito.android.AppDriver;
import com.belrito.android.common.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Call history from XSI (job 9): alice's call log tab against the DM/XSI stand-in's call logs. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {

	private final AppDriver driver = new AppDriver();

	/** Puts alice's call logs back as the stand-in's data file has them, before and after they are deleted here. */
	@Before
	@After
	public void restoreCallLogs() throws Exception {
		// A PUT with no body to the user's CallLogs directory resets the logs on the server. The
		// row counts below (six, then five, then zero) depend on this full set being present.
		HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:18080/xsi-actions/v2.0/user/alice/directories/CallLogs/").openConnection();
		put.setRequestMethod("PUT");
		put.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice-pass".getBytes("UTF-8")));
		// getResponseCode is the call that actually sends the request. Any status other than 200
		// fails here, so the test never runs against logs left over from an earlier run.
		assertEquals(200, put.getResponseCode());
	}

	@Test
	public void listFilterContactCardDeleteOneAndAll() throws Exception {
		// Registered before sign-in so the contacts provider exists when the list looks up
		// phone-book names for numbers.
		Robolectric.setupContentProvider(PhoneBookProvider.class, ContactsContract.AUTHORITY);
		Activity main = driver.signIn("alice");
		ListView list = (ListView) main.findViewById(R.id.callloglist);

		// newest first; the "Unavailable" caller's number is Frank Fischer's in the phone book
		assertEquals(Arrays.asList("", "Bob Brown", "Frank Fischer", "Carol Clark", "Dave Davis", "Bob Brown"), names(list, 6));
		main.findViewById(R.id.btn_log_filter_missed).performClick();
		// Filtered rows are sorted before comparing, so only the contents are checked and not
		// their order; each filter yields two of the six logs.
		assertEquals(Arrays.asList("", "Bob Brown"), sorted(names(list, 2)));
		main.findViewById(R.id.btn_log_filter_received).performClick();
		assertEquals(Arrays.asList("Carol Clark", "Frank Fischer"), sorted(names(list, 2)));
		main.findViewById(R.id.btn_log_filter_placed).performClick();
		assertEquals(Arrays.asList("Bob Brown", "Dave Davis"), sorted(names(list, 2)));
		main.findViewById(R.id.btn_log_filter_all).performClick();

		// the missed call from Bob Brown opens its contact card: SMS, add to phone book, call
		list.performItemClick(list.getChildAt(1), 1, 1);
		View card = AppDriver.find(main.getWindow().getDecorView(), BelriToCallLogTab.class).getCurrentView();
		assertEquals("Bob Brown", AppDriver.text(card, R.id.name));
		assertEquals("+1-555-000-1002", AppDriver.text(card, R.id.phoneno_link));
		card.findViewById(R.id.send_sms_mms_button).performClick();
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("+1-555-000-1002", sms.getData().getSchemeSpecificPart());
		card.findViewById(R.id.addtocontact).performClick();
		Intent add = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
		assertEquals("+1-555-000-1002", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("Bob Brown", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
		card.findViewById(R.id.voice_call).performClick();
		// The call screen may start after the click returns, so the test polls until an activity
		// is queued before taking it.
		driver.waitFor("the call screen", started(main));
		assertEquals("com.belrito.android.common.activity.VideoCallActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Idling the main looper runs the work posted by the back key, so the list is showing
		// again before the next row click.
		shadowOf(Looper.getMainLooper()).idle();

		// the newest, a missed call without a name, does not show Bob Brown's from the card before
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("", AppDriver.text(AppDriver.find(main.getWindow().getDecorView(), BelriToCallLogTab.class).getCurrentView(), R.id.name));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();

		// delete Frank Fischer's received call from its context menu, then all call logs from the menu
		assertTrue(list.getChildAt(2).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.contextmenu_delete_call_logs), menu.getListView().getAdapter().getItem(2).toString());
		shadowOf(menu).clickOnItem(2);
		// Five rows remain, with only the received call gone and the rest in the same newest-first
		// order.
		assertEquals(Arrays.asList("", "Bob Brown", "Carol Clark", "Dave Davis", "Bob Brown"), names(list, 5));
		shadowOf(main).clickMenuItem(R.id.delete_all_logs);
		assertEquals(Collections.emptyList(), names(list, 0));
	}

	/** The names the call log list shows once it has the given number of rows (read back from the stand-in). */
	private List<String> names(ListView list, int rows) throws Exception {
		return driver.names(list, rows, R.id.call_log_name_text_view);
	}

	/**
	 * Sorts the given list in place and returns that same list, so an order-free comparison can be
	 * made inline.
	 */
	private static List<String> sorted(List<String> names) {
		Collections.sort(names);
		return names;
	}


	/**
	 * Condition for driver.waitFor that turns true once the activity has started another one. peek
	 * leaves the intent queued, so the caller can still take it with getNextStartedActivity.
	 */
	private static Callable<Boolean> started(final Activity activity) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		};
	}
}
