/*
 * Exercises the contacts tab, which is the second tab. It runs a name search across the enterprise
 * directory and the phone book, then uses a directory entry's contact card for SMS, add-contact
 * and extension call actions. It also checks paging of a large directory and adds a directory
 * contact as an IM buddy. Searches go through search, which types into the search field and
 * presses the button, and names reads the directory list rows through the shared AppDriver. The
 * phone book provider must be registered before sign-in so that phone-book matches appear under
 * the all filter.
 */
package com.welmelin.android.common.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.providers.contacts.PhoneBookProvider;
import com.belrito.android.AppDriver;
import com.belrito.android.common.R;
import com.belrito.android.common.contacts.ContactsData;
import com.welmelin.android.common.xsi.XsiRequestManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Contacts tab (job 10): enterprise directory (DM/XSI stand-in) and phone book search, directory contact card. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryContactsTest {

	private final AppDriver driver = new AppDriver();

	@Test
	public void searchDirectoryAndPhoneBookThenUseTheContactCard() throws Exception {
		Robolectric.setupContentProvider(PhoneBookProvider.class, ContactsContract.AUTHORITY);
		final Activity main = driver.signIn("alice");
		((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		ListView list = (ListView) main.findViewById(R.id.directoryListView);

		// "b" finds Bob Brown by first and by last name (shown once), Mallory Brooks, and Brenda Baker in the phone book
		main.findViewById(R.id.btn_contact_filter_all).performClick();
		search(main, "b");
		assertEquals(Arrays.asList("Bob Brown", "Brenda Baker", "Mallory Brooks"), names(list, 3));
		// Switching to the global filter changes the shown rows without a new search: the
		// phone-book-only match drops out, leaving two rows.
		main.findViewById(R.id.btn_contact_filter_global).performClick();
		assertEquals(Arrays.asList("Bob Brown", "Mallory Brooks"), names(list, 2));

		list.performItemClick(list.getChildAt(0), 0, 0);
		View card = AppDriver.find(main.getWindow().getDecorView(), BelriToContactTab.class).getCurrentView();
		assertEquals("Bob Brown", AppDriver.text(card, R.id.name));
		// The card shows the number, the extension and the mobile number as separate links. The
		// SMS intent below carries the number in a hyphenated form that differs from the card's
		// link text.
		assertEquals("+15550001002", AppDriver.text(card, R.id.number_phoneno_link));
		assertEquals("1002", AppDriver.text(card, R.id.extension_phoneno_link));
		assertEquals("+15559001002", AppDriver.text(card, R.id.phoneno_link));
		card.findViewById(R.id.send_sms_mms_button).performClick();
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("+1-555-000-1002", sms.getData().getSchemeSpecificPart());
		card.findViewById(R.id.addtocontact).performClick();
		Intent add = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
		assertEquals("Bob Brown", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
		// Calling the extension starts the call screen; the test waits for that started activity
		// and then leaves it with the back key.
		card.findViewById(R.id.extension_voice_call).performClick();
		driver.waitFor("the call screen", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(main).peekNextStartedActivity() != null;
			}
		});
		assertEquals("com.belrito.android.common.activity.VideoCallActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();

		// the directory holds more than a page: the app asks for the next pages up to totalAvailableRecords
		ContactsData everyone = new XsiRequestManager(driver.app()).getDirRequest("");
		assertEquals(14, everyone.getTotalAvailableRecords());
		assertEquals("Anna Lee Smith", everyone.getEnterpriseContacts().get(13).getDisplayName());

		// Grace Green has an IM address and is no buddy yet: add her as one
		search(main, "gr");
		assertEquals(Arrays.asList("Grace Green"), names(list, 1));
		list.performItemClick(list.getChildAt(0), 0, 0);
		card = AppDriver.find(main.getWindow().getDecorView(), BelriToContactTab.class).getCurrentView();
		assertEquals(View.VISIBLE, card.findViewById(R.id.add_to_im_buddies_layout).getVisibility());
		card.findViewById(R.id.addtoimbuddies).performClick();
		// Adding a buddy completes asynchronously, so the test polls for the toast that names the
		// added contact.
		driver.waitFor("the added message", new Callable<Boolean>() {
			public Boolean call() {
				return main.getString(R.string.contact_addtrue, "Grace Green").equals(ShadowToast.getTextOfLatestToast());
			}
		});
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The buddies filter shows contactListView, which is a different ListView from the
		// directory list used above.
		main.findViewById(R.id.btn_contact_filter_buddies).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView buddies = (ListView) main.findViewById(R.id.contactListView);
		// Rows are built straight from the adapter with getView, so every entry is read even if
		// the list has not laid it out; a row without a name view is kept as null.
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < buddies.getAdapter().getCount(); i++) {
			TextView name = (TextView) buddies.getAdapter().getView(i, null, buddies).findViewById(R.id.contactname);
			shown.add(name == null ? null : name.getText().toString());
		}
		// Only presence is checked, since the buddy list may hold other entries in any order; the
		// collected names become the failure message.
		assertTrue(shown.toString(), shown.contains("Grace Green"));
	}

	/**
	 * Sets the query text and presses the search button. Results arrive later, which is why
	 * callers read them through names, which waits for a given row count.
	 */
	private static void search(Activity main, String text) {
		((EditText) main.findViewById(R.id.search_name_field)).setText(text);
		main.findViewById(R.id.searchbutton).performClick();
	}

	/** The names the directory list shows once it has the given number of rows. */
	private List<String> names(ListView list, int rows) throws Exception {
		return driver.names(list, rows, R.id.contact_name);
	}

}
