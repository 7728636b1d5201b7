package com.belrito.android.common.task;

/**
 * Receives the call duration text, for example "00:01:05", once a second.
 */
public interface CallTimerListener {
	void onTimeChanged(String clockTime);
}
