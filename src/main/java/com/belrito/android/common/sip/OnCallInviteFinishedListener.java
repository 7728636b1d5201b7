package com.belrito.android.common.sip;

/**
 * Outcome of an outgoing call invite (see InviteThread).
 */
public interface OnCallInviteFinishedListener {
	void onInviteSuccessful(int callId);

	void onInviteFail(int callId);
}
