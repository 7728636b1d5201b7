/*
 * Mutable holder of three call strings, null until assigned.
 */
package com.welmelin.android.common.xsi;

public class CallInfoData {
	public String callingPartyNumber = null;
	
	public String callId = null;

	public String extTrackingId = null;

}
