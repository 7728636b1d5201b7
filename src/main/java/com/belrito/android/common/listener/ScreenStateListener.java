package com.belrito.android.common.listener;

/**
 * Interface to be used with screen on/off events (see ScreenReceiver).
 */
public interface ScreenStateListener {
	void onScreenOn();

	void onScreenOff();
}
