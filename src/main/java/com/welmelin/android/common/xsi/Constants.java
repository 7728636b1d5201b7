/*
 * Static int and String constants, in groups: dialog states 0 to 2, call configuration codes from
 * 200, voice mail setting codes 300 to 305, outgoing call options 0 to 5, and service name
 * strings. The codes are compared by value, so groups that share numbers, such as dialog states
 * and call options, must not be mixed in one switch or field.
 */
package com.welmelin.android.common.xsi;

/**
 * Class holding global constants.
 */
public final class Constants {
	
 /*
  * Call configure popup dialog
  * */
	public static final int DIALOG_NONE = 0;

	/**
	 * These follow DIALOG_NONE as 1 and 2. The same values also appear as
	 * CALLOPTION_OUTGOING_CALLBACK and CALLOPTION_OUTGOING_MOBILE.
	 */
	public static final int DIALOG_RETRIEVING = 1;

	public static final int DIALOG_PLEASEWAIT = 2;

	/**
	 * The call configuration codes run consecutively from 200 through 212, and each must stay
	 * distinct within the group.
	 */
	public static final int CALLCONFIG_MSG_DONOTDISTURB = 200;

	public static final int CALLCONFIG_MSG_CALLFWDALWAYS = 201;

	public static final int CALLCONFIG_MSG_CALLFWDNOANSWER = 202;

	public static final int CALLCONFIG_MSG_CALLFWDBUSY = 203;

	public static final int CALLCONFIG_MSG_CALLFWDNOTREACHABLE = 204;

	public static final int CALLCONFIG_MSG_REMOTEOFFICE = 205;

	public static final int CALLCONFIG_MSG_CALLINGIDBLOCKING = 206;

	public static final int CALLCONFIG_MSG_BROADWORKSANYWHERE = 207;

	public static final int CALLCONFIG_MSG_BROADWORKSMOBILITY = 208;

	public static final int CALLCONFIG_MSG_BROADWORKSIMRN = 209;

	public static final int CALLCONFIG_MSG_LICENSE19 = 210;

	public static final int CALLCONFIG_MSG_SIMRINGPERSONAL = 211;

	public static final int CALLCONFIG_MSG_OWNPHONENUMBER = 212;

	/**
	 * These two continue the call configuration range at 214 and 215, skipping 213.
	 */
	public static final int VOICE_PORTAL_CALLING = 214;

	public static final int THIRD_PARTY_VOICE_MESSAGE_SUPPORT = 215;

	/*
	 * Voice mail settings
	 */
	public static final int VOICE_MAIL_CARBON_COPY_EMAIL = 300;

	/**
	 * The voice mail codes sit in the 300 range, apart from the 200 range, so they never collide
	 * with call configuration codes.
	 */
	public static final int VOICE_MAIL_NOTIFY_ME_EMAIL = 301;

	public static final int VOICE_MAIL_MESSAGES_NUMBER_BEFORE_GREETINGS = 302;

	public static final int VOICE_MAIL_SEND_UNANSWERED_CALLS = 303;

	public static final int VOICE_MAIL_SEND_BUSU_CALLS = 304;

	public static final int VOICE_MAIL_SEND_ALL_CALLS = 305;

	/*
	 * Outgoing call options
	 */
	public static final int CALLOPTION_OUTGOING_CALLTHROUGH = 0;

	/**
	 * The outgoing call options number 0 through 5 in declaration order.
	 */
	public static final int CALLOPTION_OUTGOING_CALLBACK = 1;

	public static final int CALLOPTION_OUTGOING_MOBILE = 2;

	public static final int CALLOPTION_OUTGOING_VOIP = 3;

	public static final int CALLOPTION_OUTGOING_ASK = 4;
	
	public static final int CALLOPTION_OUTGOING_VIDEO = 5;

	/**
	 * Service names are String values, unlike the int codes above, and each spelling is distinct.
	 */
	public static final String SERVICE_UNKNOWN = "Unknown";

	public static final String SERVICE_DO_NOT_DISTURB = "DoNotDisturb";

	public static final String SERVICE_CALL_FORWARDING_ALWAYS = "CallForwardingAlways";

	public static final String SERVICE_CALL_FORWARDING_NO_ANSWER = "CallForwardingNoAnswer";

	public static final String SERVICE_CALL_FORWARDING_BUSY = "CallForwardingBusy";

	public static final String SERVICE_CALL_FORWARDING_NOT_REACHABLE = "CallForwardingNotReachable";

	public static final String SERVICE_REMOTE_OFFICE = "RemoteOffice";

	public static final String SERVICE_CALLING_LINE_ID_DELIVERY_BLOCKING = "CallingLineIDDeliveryBlocking";

	public static final String SERVICE_BROAD_WORKS_ANYWHERE = "BroadWorksAnywhere";

	public static final String SERVICE_BROAD_WORKS_MOBILITY = "BroadWorksMobility";

	public static final String SERVICE_SIM_RING_PERSONAL = "SimultaneousRingPersonal";
	
	public static final String SERVICE_VOICE_CONTROL = "VoiceMessagingManagement";
	
	public static final String SERVICE_THIRD_PARTY_VOICE_MAIL_SUPPORT = "ThirdpartyVoiceMailSupport";


}
