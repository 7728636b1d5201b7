/*
 * Flips video for one call on a worker thread through the native manager; the flag gives the
 * current state, so a video call has its video removed and an audio call has video added.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.jni.TPJniManager;

public class ToggleVideoThread extends Thread {

	private final boolean isVideo;
	private final int callId;

	public ToggleVideoThread(boolean isVideo, int callId) {
		this.isVideo = isVideo;
		this.callId = callId;
	}

	@Override
	public void run() {
		TPJniManager jniManager = ClientCommonApplication.getInstance().getTPJniManager();
		if (isVideo) {
			jniManager.removeVideo(callId);
		} else {
			jniManager.addVideo(callId);
		}

	}
}
