/*
 * Keeps the device and Wi-Fi awake during calls by moving between four states: sleep, partial (CPU
 * only), full (screen on) and proximity (screen turned off by the proximity sensor while the CPU
 * stays on). Each request method releases the locks that clash with the new state, acquires the
 * ones it needs and records the state, so repeating the current request does nothing. The Wi-Fi
 * lock is acquired in every awake state and is dropped only by releaseWakeLocks, which returns the
 * manager to sleep.
 */
package com.belrito.android.common.task;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.belrito.android.utils.Log;

import java.lang.reflect.Method;

public class WakeLockManager {

	private static String TAG = WakeLockManager.class.getName();

	private static final int SLEEP = 0;
	private static final int PARTIAL = 1;
	private static final int FULL = 2;
	private static final int PROXIMITY = 4;

	private int mWakeState = SLEEP;
	private PowerManager pm;
	private PowerManager.WakeLock fullLock;
	private PowerManager.WakeLock proximityLock;
	private PowerManager.WakeLock partialLock;
	private WifiManager.WifiLock wifiLock;

	public WakeLockManager(Context context) {
		pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		fullLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
		// None of the locks are reference counted, so one release undoes any number of acquires.
		// Together with the isHeld checks in the helpers, this stops repeated calls from piling up
		// acquisitions.
		fullLock.setReferenceCounted(false);

		partialLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | 0x20000000, TAG);
		partialLock.setReferenceCounted(false);

		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
		wifiLock.setReferenceCounted(false);

		initProximityWakeLock(pm);
	}

	/**
	 * Reads the supported flags and the proximity flag value by reflection, and creates the lock
	 * only when the device reports that bit. If any exception occurs, proximityLock stays null,
	 * and proximity requests then hold only the partial and Wi-Fi locks.
	 */
	private boolean initProximityWakeLock(PowerManager pm) {
		try {
			Method method = pm.getClass().getDeclaredMethod("getSupportedWakeLockFlags");
			int supportedFlags = (Integer) method.invoke(pm);
			int proximityScreenOffWakeLock = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK")
					.getInt(null);
			if ((supportedFlags & proximityScreenOffWakeLock) != 0) {
				proximityLock = pm.newWakeLock(proximityScreenOffWakeLock, TAG);
				proximityLock.setReferenceCounted(false);
				return true;
			}

		} catch (Exception e) {
			Log.v(TAG, "Impossible to get power manager supported wake lock flags");
		}
		Log.d(TAG, "setProximityWakeLock()#finished");

		return false;
	}

	public void requestPartialWakeLock() {
		if (mWakeState != PARTIAL) {
			releaseFullWakeLock();
			releaseProximityWakeLock();

			acquirePartialWakeLock();
			acquireWiFiWakeLock();

			mWakeState = PARTIAL;
		}
	}

	public void requestFullWakeLock() {
		if (mWakeState != FULL) {
			releaseProximityWakeLock();

			releasePartialWakeLock();

			acquireFullWakeLock();
			acquireWiFiWakeLock();

			mWakeState = FULL;
		}
	}

	/**
	 * The partial lock is kept alongside the proximity lock so the CPU keeps running while the
	 * sensor turns the screen off. Coming from the full state, the full lock is dropped first.
	 */
	public void requestProximityWakeLock() {
		if (mWakeState != PROXIMITY) {
			releaseFullWakeLock();

			acquireProximityWakeLock();
			acquirePartialWakeLock();
			acquireWiFiWakeLock();

			mWakeState = PROXIMITY;
		}
	}

	public void releaseWakeLocks() {
		releaseFullWakeLock();
		releaseProximityWakeLock();
		releasePartialWakeLock();
		releaseWiFiWakeLock();

		mWakeState = SLEEP;
	}

	/**
	 * Each helper skips a null lock, such as a missing proximity lock, and acts only when the held
	 * state would actually change.
	 */
	private void acquirePartialWakeLock() {
		if (partialLock != null && !partialLock.isHeld())
			partialLock.acquire();
	}

	private void acquireWiFiWakeLock() {
		if (wifiLock != null && !wifiLock.isHeld())
			wifiLock.acquire();
	}

	private void acquireFullWakeLock() {
		if (fullLock != null && !fullLock.isHeld())
			fullLock.acquire();
	}

	private void acquireProximityWakeLock() {
		if (proximityLock != null && !proximityLock.isHeld())
			proximityLock.acquire();
	}

	private void releasePartialWakeLock() {
		if (partialLock != null && partialLock.isHeld())
			partialLock.release();
	}

	private void releaseProximityWakeLock() {
		if (proximityLock != null && proximityLock.isHeld())
			proximityLock.release();
	}

	private void releaseFullWakeLock() {
		if (fullLock != null && fullLock.isHeld())
			fullLock.release();
	}

	private void releaseWiFiWakeLock() {
		if (wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
	}

}
