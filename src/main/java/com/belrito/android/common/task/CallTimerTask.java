/*
 * Counts timer runs and, on each run, sends the listener the count formatted as an
 * hours:minutes:seconds string.
 */
package com.belrito.android.common.task;

import java.util.TimerTask;

public class CallTimerTask extends TimerTask {

	private int currentCount = 0;
	private CallTimerListener listener;

	public CallTimerTask(CallTimerListener listener) {
		if (listener != null) {
			this.listener = listener;
		}
	}

	@Override
	public void run() {
		currentCount++;
		String clockTimeText = getClockTimeText(currentCount);

		this.listener.onTimeChanged(clockTimeText);
	}

	/**
	 * run increments before formatting, so after a reset to 0 the next text is 00:00:01.
	 */
	public void resetCurrentCount(int currentCount) {
		this.currentCount = currentCount;
	}

	/**
	 * Splits the count into units: 3725 gives 1 hour, (3725 - 3600) / 60 = 2 minutes and 5
	 * seconds, so the text is "01:02:05". Hours above 99 print with more digits.
	 */
	private String getClockTimeText(int timerCount) {
		int hour = timerCount / 3600;
		int minute = (timerCount - hour * 3600) / 60;
		int second = (timerCount - hour * 3600 - minute * 60);

		return String.format("%s:%s:%s", getNumStr(hour), getNumStr(minute), getNumStr(second));
	}

	private String getNumStr(int num) {
		return num == 0 ? "00" : ((num > 0 && num < 10) ? ("0" + num) : (num + ""));
	}

}
