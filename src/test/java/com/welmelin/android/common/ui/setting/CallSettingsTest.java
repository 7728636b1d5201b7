/*
 * Drives the call settings list opened through AppDriver.callSettings. It enables forwarding of
 * all calls to a number and waits for the list to show it enabled. It then reopens the dialog to
 * check that the number came back, and disables forwarding again. Finally it sets the default call
 * type to call-back and sets the user's own number, checking both from the list rows without
 * waiting.
 */
package com.welmelin.android.common.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Call settings from the main menu: a forwarding number goes to the XSI stand-in and is read back; call type and own number. */
@RunWith(RobolectricTestRunner.class)
public class CallSettingsTest {

	private final AppDriver driver = new AppDriver();

	@Test
	public void forwardAllCallsIsStoredAndReadBack() throws Exception {
		Activity callSettings = driver.callSettings("alice", "Voice messaging");
		ListView list = (ListView) callSettings.findViewById(android.R.id.list);

		Dialog dialog = forwardAllCalls(list, true);
		((EditText) dialog.findViewById(R.id.configdialogedit)).setText("+15550007777");
		AppDriver.ok(dialog);
		driver.waitForRow("forwarding on", list, "Forward all calls | Enabled");
		// On reopening, the dialog holds the number sent before, so unchecking the box and
		// confirming turns forwarding off while keeping that number.
		dialog = forwardAllCalls(list, false);
		assertEquals("+15550007777", ((EditText) dialog.findViewById(R.id.configdialogedit)).getText().toString());
		AppDriver.ok(dialog);
		driver.waitForRow("forwarding off again", list, "Forward all calls | Disabled");

		AppDriver.clickRow(list, "Default call type");
		ShadowDialog.getLatestDialog().findViewById(R.id.mobility_callback).performClick();
		AppDriver.ok(ShadowDialog.getLatestDialog());
		AppDriver.clickRow(list, "My phone number");
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.configdialogedit)).setText("+15550001001");
		AppDriver.ok(ShadowDialog.getLatestDialog());
		// rows joins the list as label | value entries into one string; it is also passed as the
		// assertion message so the whole list shows on failure.
		String rows = AppDriver.rows(list);
		assertTrue(rows, rows.contains("Default call type | Call-back"));
		assertTrue(rows, rows.contains("My phone number | +15550001001"));
	}

	/** Opens the forward-all-calls dialog and sets its check box; the dialog shows what was read before. */
	private Dialog forwardAllCalls(ListView list, boolean on) {
		// The dialog is the latest one shown. Only its check box is set here; the caller fills in
		// the number and confirms.
		AppDriver.clickRow(list, "Forward all calls");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.configchkboxenable)).setChecked(on);
		return dialog;
	}
}
