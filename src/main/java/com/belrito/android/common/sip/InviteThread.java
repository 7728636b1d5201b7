/*
 * Places one outgoing audio or video call on a worker thread and reports the outcome through a
 * listener. The constructor turns the dialled number into a remote URI. run picks the native start
 * method by the video flag, and both paths hand the native boolean result and the same call id to
 * notifyListener.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;

public class InviteThread extends Thread {
	private int callId;
	private boolean isVideo;
	private String remoteUri;
	private OnCallInviteFinishedListener inviteFinishedListener;

	public InviteThread(int callId, String number, boolean isVideo, OnCallInviteFinishedListener inviteFinishedListener) {

		this.inviteFinishedListener = inviteFinishedListener;

		// Any input containing "sip:" anywhere is used unchanged as the URI; any other input is
		// wrapped by the teluri_format string resource.
		if (number.indexOf("sip:") >= 0) {
			this.remoteUri = number;
		} else {
			this.remoteUri = ClientCommonApplication.getInstance().getString(R.string.teluri_format, number);
		}

		this.isVideo = isVideo;
		this.callId = callId;
	}

	@Override
	public void run() {

		if (isVideo) {
			startVideoCall();
		} else {
			startAudioCall();
		}

	}

	private void startAudioCall() {
		boolean isCallEstablished = ClientCommonApplication.getInstance().getTPJniManager()
				.startOutgoingAudioCall(callId, remoteUri);
		notifyListener(isCallEstablished);
	}

	/**
	 * A true result from the native start call means success. The listener callbacks run on this
	 * worker thread, not on the UI thread.
	 */
	private void notifyListener(boolean isCallEstablished) {
		if (isCallEstablished) {
			inviteFinishedListener.onInviteSuccessful(callId);
		} else {
			inviteFinishedListener.onInviteFail(callId);
		}
	}

	private void startVideoCall() {
		boolean isCallEstablished = ClientCommonApplication.getInstance().getTPJniManager()
				.startOutgoingVideoCall(callId, remoteUri);

		notifyListener(isCallEstablished);
	}

}
