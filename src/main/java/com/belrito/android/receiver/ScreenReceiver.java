/*
 * Tracks whether the screen is on or off for the whole app through one shared instance. register
 * subscribes to the screen-on and screen-off broadcasts once. Each broadcast is passed to a single
 * background thread, which records the state, calls each listener and sets or cancels the
 * WiFiWakeService alarm. unregister clears the listeners along with the flags.
 */
package com.belrito.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belrito.android.common.listener.ScreenStateListener;
import com.belrito.android.service.WiFiWakeService;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScreenReceiver extends BroadcastReceiver {

	private ArrayList<ScreenStateListener> listeners;
	/**
	 * Volatile so isScreenOff, read from any thread, sees the last value written by the event
	 * thread.
	 */
	private volatile boolean isScreenOff;
	private boolean isRegistered;
	/**
	 * One thread for all events, so they reach the listeners in the order they came in.
	 */
	private final ExecutorService eventThread = Executors.newSingleThreadExecutor();

	private static ScreenReceiver instance;

	private ScreenReceiver() {
		reset();
	}

	public static ScreenReceiver getInstance() {
		if (instance == null) {
			synchronized (ScreenReceiver.class) {
				if (instance == null) {
					instance = new ScreenReceiver();
				}
			}
		}
		return instance;
	}

	public void register(Context ctx) {
		// The flag makes repeat calls no-ops, so the receiver is never registered twice.
		if (!isRegistered) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			ctx.registerReceiver(this, filter);
			isRegistered = true;
		}
	}

	public void unregister(Context ctx) {
		if (isRegistered) {
			ctx.unregisterReceiver(this);
			// reset also empties the listener list, so listeners must add themselves again after
			// the next register.
			reset();
		}
	}

	/**
	 * Synchronized with the notify methods, so the list is not changed while they loop over it.
	 */
	public synchronized void addScreenStateListener(ScreenStateListener listener) {
		listeners.add(listener);
	}

	public boolean isScreenOff() {
		return isScreenOff;
	}

	private void reset() {
		isRegistered = false;
		isScreenOff = false;
		listeners = new ArrayList<ScreenStateListener>();
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Listeners run off the main thread, one event after another in the order received.
		eventThread.execute(new Runnable() {

			@Override
			public void run() {
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					notifyScreenOff(context);
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					notifyScreenOn(context);
				}
			}
		});
	}

	/**
	 * On screen off, listeners are told before the wake alarm is set; null entries are skipped.
	 */
	private synchronized  void notifyScreenOff(Context context) { 
		isScreenOff = true;
		for (int i = 0; i < listeners.size(); ++i) {
			ScreenStateListener listener = listeners.get(i);
			if (listener != null) {
				listener.onScreenOff();
			}
		}
		WiFiWakeService.setAlarm(context);
	}

	private synchronized void notifyScreenOn(Context context) {
		isScreenOff = false;
		// On screen on, the alarm is cancelled before any listener runs, the reverse of the
		// screen-off order.
		WiFiWakeService.cancelAlarm(context);
		for (int i = 0; i < listeners.size(); ++i) {
			ScreenStateListener listener = listeners.get(i);
			if (listener != null) {
				listener.onScreenOn();
			}
		}
	}
}
