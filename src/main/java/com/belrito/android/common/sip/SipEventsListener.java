/*
 * Declares the callbacks through which the SIP layer reports call events to its implementer: setup
 * and teardown, ringing, hold and resume, video upgrades and downgrades, swaps, transfers,
 * conferences and waiting calls. Most callbacks receive the affected Call objects, and
 * askForVideoUpgrade also passes a VideoUpgradeListener through which the implementer answers.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;

public interface SipEventsListener {
	void onCallInfoGathered(Call call);

	void onCallEstablished(Call call);

	void onCallTerminated(boolean isConference, Call call);

	void onRemoteHold();

	void onRemoteResume();

	void onVideoInviteAnswered(boolean success);

	void onSwapSuccess(Call call1, Call call2);

	void onSwapFailed();

	void onTransferFailed();

	void onAddConferenceParticipantSuccess();

	void onAddConferenceParticipantFailed();

	void onExecuteCurrentCallHold();

	void onExecuteCurrentCallResume();

	void onCreateConferenceSuccess();

	void onCreateConferenceFailed();

	void onCallUpdated(Call call);

	void onDowngradedToAudio();

	void onOutgoingCallFailed(Call call);

	void onCallRinging();

	void onVideoRinging();

	void askForVideoUpgrade(Call call, VideoUpgradeListener videoUpgradeListener);

	void onAcceptWaitingCallFailed();

	void onAcceptWaitingCallSuccess(Call ring, Call waiting);

	void onPlayVideo();

	int nativeProxyUI(int action, int reason, int callId, int mgsId);

}
