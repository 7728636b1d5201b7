/*
 * Runs one signed-in session through background events. It sends the system broadcasts the app
 * reacts to and fakes the matching system state through Robolectric shadows. Screen off and on is
 * checked against the alarm queue. A phone-state change is checked against the call screen's
 * status. Loss and return of connectivity is checked against the call ending, the SIP connection
 * flag and the alert dialog shown. Each shadow state is set before its broadcast, so a receiver
 * that queries the system service sees the new state. waitForDialog polls the latest alert dialog
 * for a given message.
 */
package com.belrito.android.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.belrito.android.AppDriver;
import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

/** The signed-in app in the background: screen off and on, a mobile call taken, the network lost and back. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	private final AppDriver driver = new AppDriver();

	@Test
	public void screenMobileCallAndNetworkLoss() throws Exception {
		ConnectivityManager network = (ConnectivityManager) driver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network is made active before sign-in and kept in a local variable, so
		// the same object can be restored after the loss.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		shadowOf(network).setActiveNetworkInfo(wifi);
		Activity main = driver.signIn("alice");
		// Signing in is expected to leave KeepAliveService running.
		assertTrue(driver.isRunning(KeepAliveService.class));

		// screen off: an alarm wakes the phone to keep the registration; screen on cancels it
		final AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		driver.waitFor("the wake-up alarm", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(alarms).peekNextScheduledAlarm() != null;
			}
		});
		// Firing the scheduled alarm's PendingIntent directly plays the alarm going off. It must
		// start WiFiWakeService and hold a wake lock.
		shadowOf(alarms).peekNextScheduledAlarm().operation.send();
		assertTrue(driver.isRunning(WiFiWakeService.class));
		// getLatestWakeLock returns only the most recently created lock, so this checks the newest
		// one.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		driver.waitFor("the alarm to be cancelled", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(alarms).peekNextScheduledAlarm() == null;
			}
		});

		// a mobile call answered during a VoIP call puts the VoIP call on hold
		Activity call = driver.dial(main, "1002", R.id.voice_button);
		driver.waitForVisible(call, R.id.tv_call_clock);
		TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		// The TelephonyManager state and the broadcast's EXTRA_STATE are set to agree, so the
		// outcome holds whether the app reads the extra or queries the manager.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
		// While the mobile call is off hook, the VoIP call's status must show the on-hold string.
		driver.waitForText(call, R.id.tv_call_status, call.getString(R.string.onhold));
		// Returning to idle ends the mobile call before the network part begins.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));

		// the network goes: the call ends and the user is told; it comes back: the app registers again
		shadowOf(network).setActiveNetworkInfo(null);
		// A null active network together with EXTRA_NO_CONNECTIVITY describes a full loss. The
		// call screen must finish and the connection-lost alert appear.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		driver.waitForFinish(call);
		waitForDialog(main.getString(R.string.connectionlostmessage));
		assertFalse(ClientCommonApplication.getInstance().isSipConnected());
		shadowOf(network).setActiveNetworkInfo(wifi);
		// The restore broadcast carries no extra; the app has to find the network again through
		// the restored active Wi-Fi info.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitForDialog(main.getString(R.string.connectionrestoredmessage));
		assertTrue(ClientCommonApplication.getInstance().isSipConnected());
	}

	private void waitForDialog(final String message) throws Exception {
		driver.waitFor(message, new Callable<Boolean>() {
			public Boolean call() {
				// The null check covers the time before any alert dialog was shown, and
				// String.valueOf tolerates a null message.
				return ShadowAlertDialog.getLatestAlertDialog() != null
						&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
			}
		});
	}
}
