/*
 * Flips the hold state of one call on a worker thread through the native manager.
 */
package com.belrito.android.common.sip;

import android.util.Log;

import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.jni.TPJniManager;

public class ToggleHoldThread extends Thread {

	private final boolean isOnHold;
	private final int callId;

	public ToggleHoldThread(boolean isOnHold, int callId) {
		this.isOnHold = isOnHold;
		this.callId = callId;
	}

	@Override
	public void run() {
		TPJniManager jniManager = ClientCommonApplication.getInstance().getTPJniManager();
		// The flag gives the call's current state, so a held call is resumed and an active one is
		// put on hold.
		if (isOnHold) {
			Log.d("ToggleHoldThread", "resumeCall called");
			jniManager.resumeCall(callId);
		} else {
			jniManager.holdCall(callId);
		}

	}
}
