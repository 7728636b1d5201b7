/*
 * Declares the call events a listener receives. Each per-call event carries an int callId, while
 * the four conference events and the transfer failure take no arguments, so they do not say which
 * call they concern.
 */
package com.belrito.android.common.jni;

public interface SipCallJniCallbacks {
	void onIncomingCall(int callId, String remoteParty, boolean isVideo);

	void onIncomingCallAcceptedSuccess(int callId);

	void onOutgoingCallAnswered(int callId, boolean hasVideo, String newSipUri, String newName);

	void onOutgoingCallRejected(int callId);

	void onRemoteHold(int callId);

	void onRemoteResume(int callId);

	void onCallTerminated(int callId);

	void onVideoInvite(int callId);

	void onDowngradeToAudio(int callId);

	void onUpgradeToVideoAccepted(int callId);

	void onConferenceParticipantAddSuccess();

	void onConferenceParticipantAddFailed();

	void onConferenceCreateSuccess();

	void onConferenceCreateFailed();

	void onTransferFailed();
}
