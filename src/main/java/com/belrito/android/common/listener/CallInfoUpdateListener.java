package com.belrito.android.common.listener;

/**
 * Called once the contact information of a call has been looked up.
 */
public interface CallInfoUpdateListener {
	void onCallInfoUpdated();
}
