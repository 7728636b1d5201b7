package com.belrito.android.common.calls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;
import com.welmelin.android.common.ui.setting.CallSettings;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Call-through and call-back (job 8): the default call type chosen in the call settings, then a
 * number dialed on the dialpad goes over XSI (calls/imrn, calls/new) to the DM/XSI stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallThroughCallBackTest {

	private final AppDriver driver = new AppDriver();

	@Test
	public void callThroughDialsTheRoutingNumberAndCallBackIsRequested() throws Exception {
		final Activity main = driver.signIn("alice");

		assertEquals("Call-through", chooseCallType(main, R.id.mobility_callthrough));
		// an own number of separators only counts as none: the app asks for it, then dials the
		// routing number the server gives
		CallSettings.getInstance(main).setOwnPhoneNumber("-");
		dial(main, "+15550001005");
		// The latest dialog Robolectric recorded must be the own-number prompt that dial opened,
		// so nothing else may open a dialog in between.
		Dialog ownNumber = ShadowDialog.getLatestDialog();
		AppDriver.find(ownNumber.getWindow().getDecorView(), EditText.class).setText("15559001001");
		ownNumber.findViewById(R.id.button_positive).performClick();
		// The intent is started only after the server has answered, so the test polls with peek,
		// which leaves the queued start in place for the line below to take.
		driver.waitFor("the call to the routing number", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(main).peekNextStartedActivity() != null;
			}
		});
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The server keeps the last four digits of the dialed number after its fixed prefix, so
		// +15550001005 gives 1005 and the call goes to +15559991005.
		assertEquals("+15559991005", call.getData().getSchemeSpecificPart());
		// The number was typed without a plus; the stored own number is expected back with one.
		assertEquals("+15559001001", CallSettings.getInstance(main).getOwnPhoneNumber(main));

		assertEquals("Call-back", chooseCallType(main, R.id.mobility_callback));
		dial(main, "1004");
		driver.waitFor("the call-back confirmation", new Callable<Boolean>() {
			public Boolean call() {
				return main.getString(R.string.callsettings_broadworks_mobility_callback_success).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Settings, call settings, default call type: picks one and returns what the list then shows for it. */
	private String chooseCallType(Activity main, int option) throws Exception {
		shadowOf(main).clickMenuItem(R.id.btn_settings);
		PreferenceActivity settings = (PreferenceActivity) driver.next(main);
		ListView preferences = settings.getListView();
		// The loop does not stop at a match, so every row keyed call_settings is clicked.
		for (int i = 0; i < preferences.getAdapter().getCount(); i++) {
			if ("call_settings".equals(((Preference) preferences.getAdapter().getItem(i)).getKey())) {
				preferences.performItemClick(null, i, i);
			}
		}
		ListActivity callSettings = (ListActivity) driver.next(settings);
		final ListView rows = callSettings.getListView();
		final String title = main.getString(R.string.callsettings_broadworks_mobility);
		// The call settings list may have no adapter yet, or may lack the row, and row gives -1
		// for both until the row shows up.
		driver.waitFor("the default call type row", new Callable<Boolean>() {
			public Boolean call() {
				return row(rows, title) >= 0;
			}
		});
		int row = row(rows, title);
		// The view bound for that row is passed as the clicked view, so the list's click listener
		// gets a real row.
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(option).performClick();
		dialog.findViewById(R.id.button_positive).performClick();
		// The label is read after the dialog's confirm, so it shows the saved choice rather than
		// the old one.
		String shown = label(rows, row(rows, title), R.id.label2);
		// Both screens are closed and the looper idled, so main is in front again before dial
		// looks up its views.
		callSettings.finish();
		settings.finish();
		shadowOf(Looper.getMainLooper()).idle();
		return shown;
	}

	/**
	 * Opens the tab at index 3, which must hold digitsText and voice_button, types the number and
	 * presses the voice button.
	 */
	private static void dial(Activity main, String number) {
		((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
		((EditText) main.findViewById(R.id.digitsText)).setText(number);
		main.findViewById(R.id.voice_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int row(ListView rows, String title) {
		// While the adapter is null the loop never runs and the result is -1, which keeps the
		// wait's condition false.
		for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
			if (title.equals(label(rows, i, R.id.label))) {
				return i;
			}
		}
		return -1;
	}

	private static String label(ListView rows, int row, int id) {
		// Each call binds a fresh row view (no convertView), so the text reflects the adapter's
		// current data.
		return ((TextView) rows.getAdapter().getView(row, null, rows).findViewById(id)).getText().toString();
	}
}
