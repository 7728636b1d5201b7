/*
 * Ends one call off the UI thread by asking the shared native manager to stop a conference or hang
 * up an ordinary call, then tells the SIP call manager the call is over.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.utils.Log;

public class HangupThread extends Thread {
	private final String TAG = Log.getTagClient(HangupThread.class);

	private final int callId;
	private final boolean isConference;

	public HangupThread(int callId, boolean isConference) {
		this.callId = callId;
		this.isConference = isConference;
	}

	@Override
	public void run() {
		Log.i(TAG, "2call hangUpJob started, callId:" + this.callId + " isConference:" + isConference);
		if (isConference) {
			ClientCommonApplication.getInstance().getTPJniManager().stopCall(callId);
		} else {
			ClientCommonApplication.getInstance().getTPJniManager().hangupCall(callId);
		}
		Log.i(TAG, "2call session terminated");
		// This runs only after the native call returns, so the call manager hears of the
		// termination once the native side has been asked to end the call.
		ClientCommonApplication.getInstance().getSipCallManager().onCallTerminated(callId);
	}
}
