/*
 * Opens the mobility screen from call settings and waits for it to show mobility enabled. It then
 * sets a new mobile number and waits for the row to show it. The old number is read from the
 * dialog first and written back at the end, so the server holds the same number after the test as
 * before.
 */
package com.welmelin.android.common.ui.setting;


import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Mobility settings from the call settings: a new mobile number goes to the XSI stand-in and is read back. */
@RunWith(RobolectricTestRunner.class)
public class MobilitySettingsTest {

	private final AppDriver driver = new AppDriver();

	@Test
	public void mobileNumberIsStoredAndReadBack() throws Exception {
		Activity callSettings = driver.callSettings("alice", "Mobility | Mobility settings");
		ListView list = (ListView) callSettings.findViewById(android.R.id.list);
		AppDriver.clickRow(list, "Mobility");
		Activity mobility = driver.next(callSettings);
		ListView settingsList = (ListView) mobility.findViewById(android.R.id.list);
		// Waiting for this row means the screen's data has arrived before the number is edited.
		driver.waitForRow("the mobility settings", settingsList, "Mobility | Enabled");

		AppDriver.clickRow(settingsList, "Mobile phone number");
		EditText number = AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
		// Read before editing so the same value can be written back at the end.
		String before = number.getText().toString();
		number.setText("+15559001999");
		AppDriver.ok(ShadowDialog.getLatestDialog());
		driver.waitForRow("the new number", settingsList, "Mobile phone number | +15559001999");

		AppDriver.clickRow(settingsList, "Mobile phone number");
		AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(before);
		AppDriver.ok(ShadowDialog.getLatestDialog());
		driver.waitForRow("the number as it was", settingsList, "Mobile phone number | " + before);
	}
}
