package com.welmelin.android.common.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Voice messaging from the call settings: a switch and an e-mail address go to the XSI stand-in and are read back. */
@RunWith(RobolectricTestRunner.class)
public class VoiceManageTest {

	private final AppDriver driver = new AppDriver();

	@Test
	public void switchAndAddressAreStoredAndReadBack() throws Exception {
		Activity callSettings = driver.callSettings("alice", "Voice messaging");
		ListView list = (ListView) callSettings.findViewById(android.R.id.list);
		AppDriver.clickRow(list, "Voice messaging");
		Activity voice = driver.next(callSettings);
		ListView rows = (ListView) voice.findViewById(android.R.id.list);
		driver.waitForRow("the voice messaging settings", rows, "Voice messaging | Enabled");
		// Read before any change, so the later equals check catches an address write that also
		// changed the copy-to row.
		String copyTo = row(rows, "E-mail a copy of each message to");

		// Holds the state the dialog showed before the change, not the new one; it drives both the
		// restore and the expected final row text.
		boolean all = setAllCalls(rows, true);
		driver.waitForRow("all calls to voice mail", rows, "Send all calls to voice mail | Enabled");
		AppDriver.clickRow(rows, "Notify me by e-mail at");
		EditText address = AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
		// the address is typed on a keyboard for e-mail addresses, not on a phone pad
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, address.getInputType());
		address.setText("alice@example.com");
		AppDriver.ok(ShadowDialog.getLatestDialog());
		driver.waitForRow("the notify address", rows, "Notify me by e-mail at | alice@example.com");
		assertTrue(AppDriver.rows(rows), row(rows, "E-mail a copy of each message to").equals(copyTo));

		setAllCalls(rows, all);
		driver.waitForRow("the switch as it was", rows, "Send all calls to voice mail | " + (all ? "Enabled" : "Disabled"));
	}

	/** Sets the send-all-calls switch through its dialog; returns what the dialog showed. */
	private boolean setAllCalls(ListView rows, boolean on) {
		AppDriver.clickRow(rows, "Send all calls to voice mail");
		CheckBox box = AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class);
		boolean was = box.isChecked();
		box.setChecked(on);
		AppDriver.ok(ShadowDialog.getLatestDialog());
		return was;
	}

	/**
	 * Builds the row's view through the adapter with no view to reuse instead of reading a visible
	 * child, so rowOf must give a valid adapter position for the label.
	 */
	private static String row(ListView rows, String label) {
		return AppDriver.texts(rows.getAdapter().getView(AppDriver.rowOf(rows, label), null, rows));
	}
}
