/*
 * Checks the Anywhere screen, reached from call settings, against the server. It toggles the
 * alert-all check box and confirms that both the server and a reopened screen agree. It then adds
 * a location, renames it and deletes it, waiting after each step for the list to show the server's
 * answer. The test ends by toggling alert-all back to the value it found, leaving the server as it
 * was.
 */
package com.welmelin.android.common.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;
import com.welmelin.android.common.xsi.XsiRequestManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** BroadWorks Anywhere from the call settings: alert all, and a location added, renamed and deleted on the XSI stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BroadWorksAnywhereTest {

	private final AppDriver driver = new AppDriver();

	/**
	 * Set at the start of the test and read by openAnywhere, so they must be assigned before
	 * openAnywhere is first called.
	 */
	private Activity callSettings;
	private ListView callSettingsList;

	@Test
	public void alertAllAndLocationsAreStoredAndReadBack() throws Exception {
		callSettings = driver.callSettings("alice", "BroadWorks Anywhere");
		callSettingsList = (ListView) callSettings.findViewById(android.R.id.list);

		final Activity anywhere = openAnywhere();
		boolean alertAll = ((CheckBox) anywhere.findViewById(R.id.allalertlocenabled)).isChecked();
		anywhere.findViewById(R.id.allalertlocenabled).performClick();
		waitForAlertAll(!alertAll);
		// A second Anywhere screen is opened only to read the check box, so the value shown comes
		// back from the server rather than from the first screen's state.
		assertEquals(!alertAll, ((CheckBox) openAnywhere().findViewById(R.id.allalertlocenabled)).isChecked());

		anywhere.findViewById(R.id.broadworksanywhereaddbutton).performClick();
		PreferenceActivity location = (PreferenceActivity) driver.next(anywhere);
		type(location, "alertloc_tn", "+15550004444");
		type(location, "alertloc_description", "Home");
		// Clicking the active preference checks it, and the new row's check box is expected to
		// show that below.
		AppDriver.clickPreference(location, "alertloc_active");
		location.findViewById(R.id.broadworksanywherelocdonebutton).performClick();
		ListView locations = backTo(anywhere, location);
		// Rows read as description | number, so the new location appears as Home | +15550004444.
		driver.waitForRow("the new location", locations, "Home | +15550004444");
		assertTrue(AppDriver.find(locations.getAdapter().getView(AppDriver.rowOf(locations, "Home"), null, locations), CheckBox.class).isChecked());

		// Reopening the location shows the number the server returned. Only the description
		// changes here, so the row keeps the same number after saving.
		location = openLocation(anywhere, locations, "Home");
		assertEquals("+15550004444", location.findPreference("alertloc_tn").getSummary());
		type(location, "alertloc_description", "Office");
		location.findViewById(R.id.broadworksanywherelocdonebutton).performClick();
		driver.waitForRow("the renamed location", backTo(anywhere, location), "Office | +15550004444");

		location = openLocation(anywhere, locations, "Office");
		location.findViewById(R.id.broadworksanywherelocdeletebutton).performClick();
		backTo(anywhere, location);
		// The deletion counts as done once no row text on the Anywhere list contains the
		// location's number.
		driver.waitFor("the location to go", new Callable<Boolean>() {
			public Boolean call() {
				return !AppDriver.rows(((ListView) anywhere.findViewById(android.R.id.list))).contains("+15550004444");
			}
		});

		// Clicking the check box again restores the alert-all value that was read at the start.
		anywhere.findViewById(R.id.allalertlocenabled).performClick();
		waitForAlertAll(alertAll);
	}

	/** Waits until the stand-in holds the alert-all flag the screen sent. */
	private void waitForAlertAll(final boolean on) throws Exception {
		driver.waitFor("alert all " + on + " on the stand-in", new Callable<Boolean>() {
			public Boolean call() {
				// Each poll makes a new request to the server instead of reading the screen.
				return new XsiRequestManager(driver.app()).getBroadWorksAnywhereServicesRequest().bAlertAllLocations == on;
			}
		});
	}

	/** Opens the Anywhere screen from the call settings list and waits for what it reads from the stand-in. */
	private Activity openAnywhere() throws Exception {
		AppDriver.clickRow(callSettingsList, "BroadWorks Anywhere");
		final Activity anywhere = driver.next(callSettings);
		driver.waitFor("the Anywhere settings", new Callable<Boolean>() {
			public Boolean call() {
				// A non-null adapter on the list is taken as the sign that the screen's data has
				// arrived.
				return ((ListView) anywhere.findViewById(android.R.id.list)).getAdapter() != null;
			}
		});
		return anywhere;
	}

	/**
	 * Clicks the location's row and waits until the Anywhere screen has queued the location
	 * screen, then returns that screen.
	 */
	private PreferenceActivity openLocation(final Activity anywhere, ListView locations, String row) throws Exception {
		AppDriver.clickRow(locations, row);
		driver.waitFor("the location screen", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(anywhere).peekNextStartedActivity() != null;
			}
		});
		return (PreferenceActivity) driver.next(anywhere);
	}

	/**
	 * Clicking a text preference opens a dialog; the text goes into the dialog's EditText, and OK
	 * commits it.
	 */
	private void type(PreferenceActivity screen, String key, String text) {
		AppDriver.clickPreference(screen, key);
		AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(text);
		AppDriver.ok(ShadowDialog.getLatestDialog());
	}

	/** Waits for the location screen to finish after its request and shows the list again. */
	private ListView backTo(Activity anywhere, final Activity location) throws Exception {
		driver.waitFor("the location screen to close", new Callable<Boolean>() {
			public Boolean call() {
				return location.isFinishing();
			}
		});
		// The list is looked up after returnTo, so the caller gets the list on the Anywhere screen
		// as it is shown now.
		AppDriver.returnTo(anywhere);
		return (ListView) anywhere.findViewById(android.R.id.list);
	}
}
