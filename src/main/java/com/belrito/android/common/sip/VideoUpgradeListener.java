package com.belrito.android.common.sip;

/**
 * The user's answer to a request from the remote party to add video to a call.
 */
public interface VideoUpgradeListener {
	void acceptVideoUpgrade();

	void rejectVideoUpgrade();
}
