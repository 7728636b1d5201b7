/*
 * Integer call state codes used by Call; each state except UNINITIALIZED (-1) is a distinct power
 * of two, from 1 to 128.
 */
package com.belrito.android.common.calls;

public interface CallState {
	public static final int UNINITIALIZED = -1; 
	
	public static final int CALLING = 1; 
	public static final int RINGING = 2; 
	public static final int WAITING = 4;
	
	public static final int ACTIVE = 8; 
	public static final int ONHOLD = 16; 
	public static final int REMOTE_HOLD = 32;
	
	public static final int CONFERENCE = 64;
	
	public static final int TERMINATED = 128;
}
