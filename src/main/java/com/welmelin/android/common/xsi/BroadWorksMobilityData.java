/*
 * Mutable holder of public boolean flags and two strings, left at false and null.
 */
package com.welmelin.android.common.xsi;

public class BroadWorksMobilityData {

	public boolean isActive;
	public boolean bAlertClickToDialCalls;
	public boolean bAlertGroupPagingCalls;
	public boolean bCallControl;
	public boolean bAnswerConf;
	public boolean bUseDiversionInhibitor;
	public String mobilePhoneNumber;
	public String phonesToRing;
}
