/*
 * Drives simultaneous ring through AppDriver and Robolectric: from the call settings it opens the
 * simultaneous-ring screen, waits for its number list to get an adapter, and snapshots the rows.
 * It adds a number through the add dialog, changes it through the same dialog opened from its row,
 * and deletes it through a long press and OK. After each write it waits for the list to be enabled
 * again and then for the expected row text. The last assertion needs the rows to equal the
 * snapshot, so the test must leave the list as it found it.
 */
package com.welmelin.android.common.ui.setting;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Simultaneous ring from the call settings: a number to ring added, changed and deleted on the XSI stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SimRingTest {

	private final AppDriver driver = new AppDriver();

	@Test
	public void numberToRingIsAddedChangedAndDeleted() throws Exception {
		Activity callSettings = driver.callSettings("alice", "Simultaneous ring");
		ListView list = (ListView) callSettings.findViewById(android.R.id.list);
		AppDriver.clickRow(list, "Simultaneous ring");
		final Activity simRing = driver.next(callSettings);
		final ListView numbers = (ListView) simRing.findViewById(android.R.id.list);
		driver.waitFor("the numbers to ring", new Callable<Boolean>() {
			public Boolean call() {
				return numbers.getAdapter() != null;
			}
		});
		final String before = AppDriver.rows(numbers);

		simRing.findViewById(R.id.add_button).performClick();
		save(ShadowDialog.getLatestDialog(), "+15550003333", false);
		saved(numbers);
		driver.waitForRow("the added number", numbers, "+15550003333 | No answer confirmation");

		AppDriver.clickRow(numbers, "+15550003333");
		save(ShadowDialog.getLatestDialog(), "+15550003334", true);
		saved(numbers);
		driver.waitForRow("the changed number", numbers, "+15550003334 | Answer confirmation required");

		int row = AppDriver.rowOf(numbers, "+15550003334");
		// The listener is called directly with a null view and the row index as both position and
		// id, so this step works only while the listener reads neither the view nor a real row id.
		numbers.getOnItemLongClickListener().onItemLongClick(numbers, null, row, row);
		AppDriver.ok(ShadowDialog.getLatestDialog());
		saved(numbers);
		driver.waitFor("the number to go", new Callable<Boolean>() {
			public Boolean call() {
				return !AppDriver.rows(numbers).contains("+15550003334");
			}
		});
		assertEquals(before, AppDriver.rows(numbers));
	}

	/** A save keeps the list disabled until the app has read the list back; a user can touch it only then. */
	private void saved(final ListView numbers) throws Exception {
		driver.waitFor("the save to be read back", new Callable<Boolean>() {
			public Boolean call() {
				return numbers.isEnabled();
			}
		});
	}

	private void save(Dialog dialog, String number, boolean confirm) {
		((EditText) dialog.findViewById(R.id.phone_or_sipuri)).setText(number);
		((CheckBox) dialog.findViewById(R.id.answer_confirmation_required)).setChecked(confirm);
		dialog.findViewById(R.id.configdialogset).performClick();
	}
}
