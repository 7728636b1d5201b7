package com.welmelin.android.common.xsi;

/**
 * Voice mail settings holder. Package-private fields are reachable only from this package. The
 * strings start empty.
 */
public class BroadWorksVoiceMailData {

	public boolean isActive;
	public boolean bSendBusyCalls;
	public boolean bSendUnansweredCalls;
	public boolean bSendAllCalls;
	String processing = "";
	String voiceMessageDeliveryEmailAddress = "";

	boolean transferOnZeroToPhoneNumber;

	boolean usePhoneMessageWaitingIndicator;
	boolean sendVoiceMessageNotifyEmail;
	boolean sendCarbonCopyVoiceMessage;

	public String notifyMeEmail = "";
	public String carbonCopyEmail = "";

	String transferPhoneNumber = "";

	boolean outOfPrimaryZoneRedirectToVoiceMail;
}
