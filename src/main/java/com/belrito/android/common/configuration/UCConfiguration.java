/*
 * Holds one account profile's settings as plain mutable fields: SIP proxy, registration and local
 * ports, XDM and XSI document locations, feature and menu visibility switches, codec lists,
 * emergency-dialing rules and XMPP login data. Values are pushed in through the setters and read
 * back through the getters; any field never set keeps its initializer, so most visibility switches
 * default to true and strings to null. A handful of methods derive answers instead of returning a
 * field: the transfer-mode predicates combine the transfer switch with transferType, conference
 * availability also needs a usable service URI, emergency matching normalizes the dialed number
 * against the configured list, and the emergency warning decision consults UCSharedPreference.
 * Creating an instance reads a string resource through ClientCommonApplication.getInstance(), so
 * the application object must be reachable at construction time.
 */
package com.belrito.android.common.configuration;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.welmelin.android.common.xsi.CallLogInfo;

import java.util.ArrayList;

/**
 * Main configuration structure
 */
public class UCConfiguration {

	/** Where the configuration was loaded from */
	public static final int MOVIALCONFIG_FORMWHERE_NULL = 0;
	/** Where the configuration was loaded from */
	public static final int MOVIALCONFIG_FORMWHERE_SDCARD = 1;
	/** Where the configuration was loaded from */
	public static final int MOVIALCONFIG_FORMWHERE_APP = 2;

	/**
	 * Accepted values for connectType, which starts as "udp"; setConnectType stores any string
	 * without checking it against these two.
	 */
	public static final String CONNECTYPE_UDP = "udp";
	public static final String CONNECTYPE_TCP = "tcp";
	
	/**
	 * Values recognised by the transfer predicates below, compared case-insensitively; "full"
	 * counts as both blind and talk-first, so a profile set to "full" answers true to all three
	 * predicates.
	 */
	public static final String TRANSFER_TYPE_BLIND = "blind";
	public static final String TRANSFER_TYPE_FULL = "full";
	public static final String TRANSFER_TYPE_TALK_FIRST = "talk-first";

	/**
	 * Meant to hold one of the MOVIALCONFIG_FORMWHERE_* codes per the getWhere doc; an unset
	 * instance reads 0, which equals MOVIALCONFIG_FORMWHERE_NULL.
	 */
	private int where;
	private int id;
	private String name;
	private String proxyHost;
	private int proxyPort;
	private String recordName;

	private String registerHost;
	private int registerPort;
	private int mLocalPort;
	/**
	 * Starts from the build-time contact domain, so getDomain is non-null even when the profile
	 * never calls setDomain; setDomain(null) does replace it with null.
	 */
	private String domain = UCBuildTimeProperties.DEFAULT_CONTACT_DOMAIN;
	private boolean isActive;
	private boolean isDnsEnabled;

	private String xdmRoot;
	/**
	 * UDP is the default transport until setConnectType changes it.
	 */
	private String connectType = CONNECTYPE_UDP;
	private String rlsUri;
	private boolean rcsTelUri;

	private String sipUserAgent;
	private boolean mmtelenabled;

	private String realm;
	/**
	 * Media and chat switches start enabled, while panienabled and mmtelenabled start false, so an
	 * unconfigured profile allows audio, video and chat but not those two.
	 */
	private boolean audioenabled = true;
	private boolean videoenabled = true;
	private boolean chatenabled = true;
	/**
	 * Chat type defaults to "xmpp"; nothing in this class reads it beyond the getter.
	 */
	private String chattype = "xmpp";

	private boolean groupchatenabled = true;
	private boolean calllogsenabled = true;
	private boolean panienabled;
	private boolean isCallPullEnabled = true;
	/**
	 * Evaluates to 120000; the product is computed in int and widened to long, which is exact at
	 * this size.
	 */
	private long gpsLocationUpdateInterval = 2 * 60 * 1000;

	private String icsiRef;
	private String iariRef;
	private String tags;
	private String rlsListDocRoot;
	private String rlstListDocName;

	private String resouceListDocRoot;
	private String resouceListDocName;
	private String resouceListRosterListName;
	private String resourceListRevokeListName;
	private String resouceListBlockListName;

	private String presRulesDocRoot;
	private String presRulesDocName;
	private String avatarDocRoot;
	private String avatarDocName;
	private String avatarDocContentType;

	private String sipUserName;
	private String sipPassword;

	private String phoneNumber;
	private String xsiRoot;
	private String voicemailCenterNumber;

	/**
	 * Conference and transfer start enabled with transfer type "full", but isConferenceEnabled
	 * still returns false until a conference URI is set.
	 */
	private boolean isConferenceEnabled = true;
	private boolean isTransferEnabled = true;
	private String transferType = TRANSFER_TYPE_FULL;
	/**
	 * Only this switch and the three *Default flags below start false; every other visibility
	 * switch in this block starts true, so a profile that sets none of them shows every service
	 * entry.
	 */
	private boolean isPreventDuplicationEnabled = false;
	private boolean isBroadworksAnywhereShown = true;
	private boolean isBroadworksAnywhereMandatory = false;
	private boolean isBroadworksAnywhereDescriptionShown = true;
	private boolean isBroadworksAnywhereCallControlShown = true;
	private boolean isBroadworksAnywhereDiversionInhibitorShown = true;
	private boolean isBroadworksAnywhereAnswerConfirmationShown = true;
	private boolean isBroadworksMobilityShown = true;
	private boolean isBroadworksMobilityCallControlShown = true;
	private boolean isBroadworksMobilityDiversionInhibitorShown = true;
	private boolean isBroadworksMobilityAnswerConfirmationShown = true;
	private boolean isBroadworksMobilityGroupPagingCallsShown = true;
	private boolean isBroadworksMobilityClickToDialCallsShown = true;
	private boolean isBroadworksMobilityPhonesToRingShown = true;
	private boolean isRemoteOfficeShown = true;
	private boolean isCallForwardingAlwaysShown = true;
	private boolean isCallForwardingBusyShown = true;
	private boolean isCallForwardingNotReachableShown = true;
	private boolean isCallForwardingNoAnswerShown = true;
	private boolean isCallingLineIdDeliveryBlockingShown = true;
	private boolean isDoNotDisturbShown = true;
	private boolean isSimultaneousRingPersonalShown = true;
	private boolean isConnectedLineIdentificationPresentationShown = true;
	private boolean isConnectedLineIdentificationRestrictionShown = true;
	private boolean isCallsCircuitSwitchedEnabled = true;
	private boolean isExtendedCallControlEnabled = true;
	private boolean isExtendedCallControlWindowEnabled = true;
	private boolean isDefaultCallTypeShown = true;
	private boolean isMobileShown = true;
	private boolean isVoipShown = true;
	private boolean isCallBackShown = true;
	private boolean isCallThroughShown = true;
	private boolean isAlwaysAskShown = true;
	private boolean broadworksAnywhereCallControlDefault = false;
	private boolean broadworksAnywhereDiversionInhibitorDefault = false;
	private boolean broadworksAnywhereAnswerConfirmationDefault = false;

	private String conferenceServiceUri;
	private String groupServiceUri;

	/**
	 * Both codec lists are null until set; callers of the getters must handle null.
	 */
	private ArrayList<String> audioCodecsArray;
	private ArrayList<String> videoCodecsArray;

	private boolean isXsiCacheEnabled;
	/**
	 * Holds CallLogInfo entries under a contact-oriented name; stored and returned as the same
	 * list reference.
	 */
	private ArrayList<CallLogInfo> contactInfosArray;

    /**
     * Null until setEmergencyNumbersArray; while null, isEmergencyNumberFromConfig answers false
     * for every number.
     */
    private ArrayList<String> emergencyNumbersArray;
    /**
     * Warning-dialog mode read by shouldShowWarningDialogForEmergencyDialing; only "always" and
     * "one-time" (exact case) have an effect.
     */
    private String showDialog;
    private String dialingBehavior;

	//XMPP
	private String xmppUserName;
	private String xmppPassword;
	/**
	 * XMPP port defaults to 5222 until setXmppRegisterPort overrides it.
	 */
	private int xmppRegisterPort = 5222;
	private String xmppDomain;
	/**
	 * Resolved when the object is constructed, so getInstance() must already return the
	 * application; a null there makes construction throw NullPointerException.
	 */
	private String xmppResource = ClientCommonApplication.getInstance().getString(R.string.xmpp_resource_id);
	/**
	 * SSL and SASL start on; auto-subscribe and query-subscribe start off; both keep-alive values
	 * start at 0 until set.
	 */
	private boolean isXmppSSLEnabled = true;
	private boolean isXmppSASLEnabled = true;
	private boolean isXmppAutoSubscribeEnabled;
	private boolean isXmppQuerySubscribeEnabled;
	private int xmppKeepAliveIntervalSec;
	private int xmppKeepAliveTimeoutSec;
	private boolean useXmppMultipleResources = true;
	
	/**
	 * Starts false, so the welcome dialog stays off unless a caller enables it.
	 */
	private boolean welcomeDialogEnabled;
	
	public boolean isWelcomeDialogEnabled() {
		return welcomeDialogEnabled;
	}

	public void setWelcomeDialogEnabled(boolean welcomeDialogEnabled) {
		this.welcomeDialogEnabled = welcomeDialogEnabled;
	}

	/**
	 * Defaults to false, unlike most switches in this class.
	 */
	public boolean isPreventDuplicationEnabled() {
		return isPreventDuplicationEnabled;
	}

	public void setPreventDuplicationEnabled(boolean isPreventDuplicationEnabled) {
		this.isPreventDuplicationEnabled = isPreventDuplicationEnabled;
	}	
	
	public boolean isBroadworksAnywhereShown() {
		return isBroadworksAnywhereShown;
	}

	public void setBroadworksAnywhereShown(boolean isBroadworksAnywhereShown) {
		this.isBroadworksAnywhereShown = isBroadworksAnywhereShown;
	}
	
	/**
	 * Defaults to false, so the Anywhere service is optional unless configured as mandatory.
	 */
	public boolean isBroadworksAnywhereMandatory() {
		return isBroadworksAnywhereMandatory;
	}

	public void setBroadworksAnywhereMandatory(boolean isBroadworksAnywhereMandatory) {
		this.isBroadworksAnywhereMandatory = isBroadworksAnywhereMandatory;
	}

	public boolean isBroadworksAnywhereDescriptionShown() {
		return isBroadworksAnywhereDescriptionShown;
	}

	public void setBroadworksAnywhereDescriptionShown(boolean isBroadworksAnywhereDescriptionShown) {
		this.isBroadworksAnywhereDescriptionShown = isBroadworksAnywhereDescriptionShown;
	}

	public boolean isBroadworksAnywhereCallControlShown() {
		return isBroadworksAnywhereCallControlShown;
	}

	public void setBroadworksAnywhereCallControlShown(boolean isBroadworksAnywhereCallControlShown) {
		this.isBroadworksAnywhereCallControlShown = isBroadworksAnywhereCallControlShown;
	}

	public boolean isBroadworksAnywhereDiversionInhibitorShown() {
		return isBroadworksAnywhereDiversionInhibitorShown;
	}

	public void setBroadworksAnywhereDiversionInhibitorShown(boolean isBroadworksAnywhereDiversionInhibitorShown) {
		this.isBroadworksAnywhereDiversionInhibitorShown = isBroadworksAnywhereDiversionInhibitorShown;
	}

	public boolean isBroadworksAnywhereAnswerConfirmationShown() {
		return isBroadworksAnywhereAnswerConfirmationShown;
	}

	public void setBroadworksAnywhereAnswerConfirmationShown(boolean isBroadworksAnywhereAnswerConfirmationShown) {
		this.isBroadworksAnywhereAnswerConfirmationShown = isBroadworksAnywhereAnswerConfirmationShown;
	}
	
	public boolean isBroadworksMobilityShown() {
		return isBroadworksMobilityShown;
	}

	public void setBroadworksMobilityShown(boolean isBroadworksMobilityShown) {
		this.isBroadworksMobilityShown = isBroadworksMobilityShown;
	}	
	
	public boolean isBroadworksMobilityCallControlShown() {
		return isBroadworksMobilityCallControlShown;
	}

	public void setBroadworksMobilityCallControlShown(boolean isBroadworksMobilityCallControlShown) {
		this.isBroadworksMobilityCallControlShown = isBroadworksMobilityCallControlShown;
	}

	public boolean isBroadworksMobilityDiversionInhibitorShown() {
		return isBroadworksMobilityDiversionInhibitorShown;
	}

	public void setBroadworksMobilityDiversionInhibitorShown(boolean isBroadworksMobilityDiversionInhibitorShown) {
		this.isBroadworksMobilityDiversionInhibitorShown = isBroadworksMobilityDiversionInhibitorShown;
	}

	public boolean isBroadworksMobilityAnswerConfirmationShown() {
		return isBroadworksMobilityAnswerConfirmationShown;
	}

	public void setBroadworksMobilityAnswerConfirmationShown(boolean isBroadworksMobilityAnswerConfirmationShown) {
		this.isBroadworksMobilityAnswerConfirmationShown = isBroadworksMobilityAnswerConfirmationShown;
	}
	
	public boolean isBroadworksMobilityGroupPagingCallsShown() {
		return isBroadworksMobilityGroupPagingCallsShown;
	}

	public void setBroadworksMobilityGroupPagingCallsShown(boolean isBroadworksMobilityGroupPagingCallsShown) {
		this.isBroadworksMobilityGroupPagingCallsShown = isBroadworksMobilityGroupPagingCallsShown;
	}	
	
	public boolean isBroadworksMobilityClickToDialCallsShown() {
		return isBroadworksMobilityClickToDialCallsShown;
	}

	public void setBroadworksMobilityClickToDialCallsShown(boolean isBroadworksMobilityClickToDialCallsShown) {
		this.isBroadworksMobilityClickToDialCallsShown = isBroadworksMobilityClickToDialCallsShown;
	}	
	
	public boolean isBroadworksMobilityPhonesToRingShown() {
		return isBroadworksMobilityPhonesToRingShown;
	}

	public void setBroadworksMobilityPhonesToRingShown(boolean isBroadworksMobilityPhonesToRingShown) {
		this.isBroadworksMobilityPhonesToRingShown = isBroadworksMobilityPhonesToRingShown;
	}	
	
	public boolean isRemoteOfficeShown() {
		return isRemoteOfficeShown;
	}

	public void setRemoteOfficeShown(boolean isRemoteOfficeShown) {
		this.isRemoteOfficeShown = isRemoteOfficeShown;
	}	
	
	public boolean isCallForwardingAlwaysShown() {
		return isCallForwardingAlwaysShown;
	}

	/**
	 * Parameter name differs from the field, but the value is assigned unchanged.
	 */
	public void setCallForwardingAlwaysShown(boolean isCallForwardingAlwaysSShown) {
		this.isCallForwardingAlwaysShown = isCallForwardingAlwaysSShown;
	}

	public boolean isCallForwardingBusyShown() {
		return isCallForwardingBusyShown;
	}

	public void setCallForwardingBusyShown(boolean isCallForwardingBusyESShown) {
		this.isCallForwardingBusyShown = isCallForwardingBusyESShown;
	}

	public boolean isCallForwardingNotReachableShown() {
		return isCallForwardingNotReachableShown;
	}

	public void setCallForwardingNotReachableShown(boolean isCallForwardingNotReachableEShown) {
		this.isCallForwardingNotReachableShown = isCallForwardingNotReachableEShown;
	}

	public boolean isCallForwardingNoAnswerShown() {
		return isCallForwardingNoAnswerShown;
	}

	public void setCallForwardingNoAnswerShown(boolean isCallForwardingNoAnswerShown) {
		this.isCallForwardingNoAnswerShown = isCallForwardingNoAnswerShown;
	}

	public boolean isCallingLineIdDeliveryBlockingShown() {
		return isCallingLineIdDeliveryBlockingShown;
	}

	public void setCallingLineIdDeliveryBlockingShown(boolean isCallingLineIdDeliveryBlockingShown) {
		this.isCallingLineIdDeliveryBlockingShown = isCallingLineIdDeliveryBlockingShown;
	}

	public boolean isDoNotDisturbShown() {
		return isDoNotDisturbShown;
	}

	public void setDoNotDisturbShown(boolean isDoNotDisturbShown) {
		this.isDoNotDisturbShown = isDoNotDisturbShown;
	}

	public boolean isSimultaneousRingPersonalShown() {
		return isSimultaneousRingPersonalShown;
	}

	public void setSimultaneousRingPersonalShown(boolean isSimultaneousRingPersonalShown) {
		this.isSimultaneousRingPersonalShown = isSimultaneousRingPersonalShown;
	}

	public boolean isConnectedLineIdentificationPresentationShown() {
		return isConnectedLineIdentificationPresentationShown;
	}

	public void setConnectedLineIdentificationPresentationShown(boolean isConnectedLineIdentificationPresentationShown) {
		this.isConnectedLineIdentificationPresentationShown = isConnectedLineIdentificationPresentationShown;
	}

	public boolean isConnectedLineIdentificationRestrictionShown() {
		return isConnectedLineIdentificationRestrictionShown;
	}

	public void setConnectedLineIdentificationRestrictionShown(boolean isConnectedLineIdentificationRestrictionShown) {
		this.isConnectedLineIdentificationRestrictionShown = isConnectedLineIdentificationRestrictionShown;
	}

	public boolean isExtendedCallControlEnabled() {
		return isExtendedCallControlEnabled;
	}

	public void setExtendedCallControlEnabled(boolean isExtendedCallControlEnabled) {
		this.isExtendedCallControlEnabled = isExtendedCallControlEnabled;
	}

	public boolean isExtendedCallControlWindowEnabled() {
		return isExtendedCallControlWindowEnabled;
	}

	public void setExtendedCallControlWindowEnabled(boolean isExtendedCallControlWindowEnabled) {
		this.isExtendedCallControlWindowEnabled = isExtendedCallControlWindowEnabled;
	}
	
	public boolean isDefaultCallTypeShown() {
		return isDefaultCallTypeShown;
	}

	public void setDefaultCallTypeShown(boolean isDefaultCallTypeShown) {
		this.isDefaultCallTypeShown = isDefaultCallTypeShown;
	}

	public boolean isMobileShown() {
		return isMobileShown;
	}

	public void setMobileShown(boolean isMobileShown) {
		this.isMobileShown = isMobileShown;
	}

	public boolean isVoipShown() {
		return isVoipShown;
	}

	public void setVoipShown(boolean isVoipShown) {
		this.isVoipShown = isVoipShown;
	}

	public boolean isCallBackShown() {
		return isCallBackShown;
	}

	public void setCallBackShown(boolean isCallBackShown) {
		this.isCallBackShown = isCallBackShown;
	}

	public boolean isCallThroughShown() {
		return isCallThroughShown;
	}

	public void setCallThroughShown(boolean isCallThroughShown) {
		this.isCallThroughShown = isCallThroughShown;
	}	
	
	public boolean isAlwaysAskShown() {
		return isAlwaysAskShown;
	}

	public void setAlwaysAskShown(boolean isAlwaysAskShown) {
		this.isAlwaysAskShown = isAlwaysAskShown;
	}	
	
	/**
	 * Defaults to true like the other call-type switches.
	 */
	public boolean isCallsCircuitSwitchedEnabled() {
		return isCallsCircuitSwitchedEnabled;
	}

	public void setCallsCircuitSwitchedEnabled(boolean isCallsCircuitSwitchedEnabled) {
		this.isCallsCircuitSwitchedEnabled = isCallsCircuitSwitchedEnabled;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made by the caller are visible
	 * through this configuration.
	 */
	public ArrayList<String> getAudioCodecsArray() {
		return audioCodecsArray;
	}

	/**
	 * Keeps the caller's list reference; later edits to that list change this configuration too.
	 */
	public void setAudioCodecsArray(ArrayList<String> codecsArray) {
		this.audioCodecsArray = codecsArray;
	}

	public ArrayList<String> getVideoCodecsArray() {
		return videoCodecsArray;
	}

	public void setVideoCodecsArray(ArrayList<String> codecsArray) {
		this.videoCodecsArray = codecsArray;
	}
	
	public boolean isXsiCacheEnabled() {
		return isXsiCacheEnabled;
	}

	public void setXsiCacheEnabled(boolean isXsiCacheEnabled) {
		this.isXsiCacheEnabled = isXsiCacheEnabled;
	}

	/**
	 * Same reference semantics as the codec lists; null until set.
	 */
	public ArrayList<CallLogInfo> getContactInfosArray() {
		return contactInfosArray;
	}

	public void setContactInfosArray(ArrayList<CallLogInfo> ContactInfosArray) {
		this.contactInfosArray = ContactInfosArray;
	}	

	/**
	 * Because && binds tighter than ||, this reads as non-empty and ("always" or ("one-time" and
	 * not yet accepted)). Traced: "always" gives true whatever the preference says; "one-time"
	 * gives true only while UCSharedPreference reports the dialog as not accepted; null, "" or any
	 * other string such as "Always" gives false, since equals is case-sensitive.
	 */
	public boolean shouldShowWarningDialogForEmergencyDialing() {
		return (!TextUtils.isEmpty(showDialog))
				&& (("always".equals(showDialog)) ||
						("one-time".equals(showDialog)) && (!UCSharedPreference.isOneTimeEmergencyDialogAccepted()));
	}

	public String getDialingBehavior() {
		return dialingBehavior;
	}

	/**
	 * Stores the mode string that drives shouldShowWarningDialogForEmergencyDialing; no
	 * validation, so unknown values simply disable the warning.
	 */
	public void setShowWarningDialogState(String showDialog) {
		this.showDialog = showDialog;
	}	
	
	/**
	 * Stored as given; this class never interprets the dialing behavior.
	 */
	public void setDialingBehavior(String dialingBehavior) {
		this.dialingBehavior = dialingBehavior;
	}

	/**
	 * Answers false at once for a null or empty number or a null list. Otherwise separators are
	 * stripped from the dialed number only, then compared case-insensitively against each entry
	 * until the first match. Example: "1-1-2" becomes "112" and matches an entry "112", but an
	 * entry written as "1 12" never matches because entries are not normalized. A null entry is
	 * skipped harmlessly, since equalsIgnoreCase(null) is false.
	 */
	public boolean isEmergencyNumberFromConfig(String number) {
        boolean isEmergency = false;
        if (!TextUtils.isEmpty(number) && emergencyNumbersArray != null) {
            // Reassigns the parameter so the comparison uses the stripped form; the caller's
            // string is unaffected.
            number = PhoneNumberUtils.stripSeparators(number);
            for (String n : emergencyNumbersArray) {
                if (number.equalsIgnoreCase(n)) {
                    isEmergency = true;
                    break;
                }
            }
        }
        return isEmergency;
    }

	/**
	 * Keeps the caller's list reference; edits to it change later emergency lookups.
	 */
	public void setEmergencyNumbersArray(ArrayList<String> emergencyNumbersArray) {
		this.emergencyNumbersArray = emergencyNumbersArray;
	}

	/**
	 * @param w Sets where the configuration was loaded from
	 */
	public void setWhere(int w) { this.where = w; }

	/**
	 * Stored without validation; the class attaches no meaning to the id.
	 */
	public void setId(int Id) { this.id = Id; }

	/**
	 * @param n sets profile name
	 */
	public void setName(String n) { this.name = n; }

	/**
	 * @param ph Sets proxy host used to connect to
	 */
	public void setProxyHost(String ph) { this.proxyHost = ph; }

	/**
	 * @param pp Sets proxy/sbc port used to connect to
	 */
	public void setProxyPort(int pp) { this.proxyPort = pp; }

	/**
	 * Plain flag; this class never consults it when returning hosts or ports.
	 */
	public void setDnsEnabled(boolean isDnsEnabled) { this.isDnsEnabled = isDnsEnabled; }

	public boolean isDnsEnabled() { return isDnsEnabled; }

	public void setRecordName(String recordName) { this.recordName = recordName; }

	public String getRecordName() { return recordName; }
	/**
	 * @param rh Sets registration host
	 */
	public void setRegisterHost(String rh) { this.registerHost = rh; }

	/**
	 * @param rp Sets registration port
	 */
	public void setRegisterPort(int rp) { this.registerPort = rp; }

	/**
	 * @param localPort Sets registration local port
	 */
	public void setLocalPort(int localPort) { this.mLocalPort = localPort; }

	/**
	 * Replaces the build-time default domain, including with null.
	 */
	public void setDomain(String d) { this.domain = d; }

	public void setActive(boolean isActive) { this.isActive = isActive; }

	public void setXdmRoot(String xdmRoot) { this.xdmRoot = xdmRoot; }

	/**
	 * Accepts any string; only CONNECTYPE_UDP and CONNECTYPE_TCP are defined as values.
	 */
	public void setConnectType(String connectType) { this.connectType = connectType; }

	public void setRLSUri(String ruu) { this.rlsUri = ruu; }

	public void setRcsTelUri(boolean rcs) { this.rcsTelUri = rcs; }

	public void setSipUserAgent(String userAgent) { this.sipUserAgent = userAgent; }

	public void setGroupServiceUri(String gs) { this.groupServiceUri = gs; }

	/**
	 * @param enabled enables mmtel
	 */
	public void setMMTelEnabled(boolean enabled) { mmtelenabled = enabled; }

	public void setRealm(String realm) { this.realm = realm; }

	public void setAudioEnabled(boolean isAudioenabled) { this.audioenabled = isAudioenabled; }

	public void setVideoEnabled(boolean isVideoenabled) { this.videoenabled = isVideoenabled; }

	/**
	 * Defaults to false until set here.
	 */
	public void setPaniEnabled(boolean isPaniEnabled) { this.panienabled = isPaniEnabled; }

	/**
	 * Call pull starts enabled, so this setter is how it is turned off.
	 */
	public void setCallPullEnabled(boolean isCallPullEnabled) {
		this.isCallPullEnabled = isCallPullEnabled;
	}

	/**
	 * Replaces the 120000 default; no lower bound or sign check is applied.
	 */
	public void setGpsLocationUpdateInterval(long mGpsLocationUpdateInterval) {
		this.gpsLocationUpdateInterval = mGpsLocationUpdateInterval;
	}

	public void setChatEnabled(boolean isChatenabled) { this.chatenabled = isChatenabled; }
	
	/**
	 * Group chat starts enabled and is independent of chatenabled here; turning chat off does not
	 * change this flag.
	 */
	public void setGroupChatEnabled(boolean isGropuChatenabled) {
		this.groupchatenabled = isGropuChatenabled;
	}	
	
	public void setCallLogsEnabled(boolean isCalllogsenabled) {
		this.calllogsenabled = isCalllogsenabled;
	}	
	
	/**
	 * @param sicsi sets ICSI reference for g.3gpp.icsi-ref feature tag
	 */
	public void setIcsiRef(String sicsi) { this.icsiRef = sicsi; }

	/**
	 * @param siari sets IARI reference for g.3gpp.iari-ref feature tag
	 */
	public void setIariRef(String siari) { this.iariRef = siari; }

	public void setTags(String tags) { this.tags = tags; }

	public void setRlsListDocRoot(String sListDocRoot) { this.rlsListDocRoot = sListDocRoot; }

	public void setRlstListDocName(String sListSDocName) { this.rlstListDocName = sListSDocName; }

	public void setResouceListDocRoot(String resouceListDocRoot) { this.resouceListDocRoot = resouceListDocRoot; }

	public void setResouceListDocName(String resouceListDocName) { this.resouceListDocName = resouceListDocName; }

	public void setResouceListRosterListName(String resouceListRosterListName) { this.resouceListRosterListName = resouceListRosterListName; }

	public void setResourceListRevokeListName(String resourceListRevokeListName) { this.resourceListRevokeListName = resourceListRevokeListName; }

	public void setResouceListBlockListName(String resouceListBlockListName) { this.resouceListBlockListName = resouceListBlockListName; }

	public void setPresRulesDocRoot(String presRulesDocRoot) { this.presRulesDocRoot = presRulesDocRoot; }

	public void setPresRulesDocName(String presRulesDocName) { this.presRulesDocName = presRulesDocName; }

	public void setAvatarDocRoot(String avatarDocRoot) { this.avatarDocRoot = avatarDocRoot; }

	public void setAvatarDocName(String avatarDocName) { this.avatarDocName = avatarDocName; }

	public void setAvatarDocContentType(String avatarDocContentType) { this.avatarDocContentType = avatarDocContentType; }

	public void setSipUserName(String u) { this.sipUserName = u; }

	public void setSipPassword(String p) { this.sipPassword = p; }

	public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }

	public void setXsiRoot(String xsiRoot) { this.xsiRoot = xsiRoot; }

	public void setVoicemailCenterNumber(String voicemailCenterNumber) { this.voicemailCenterNumber = voicemailCenterNumber; }

	/**
	 * Only sets the switch; isConferenceEnabled also requires a usable conference URI.
	 */
	public void setConferenceEnabled(boolean isConferenceEnabled) {
		this.isConferenceEnabled = isConferenceEnabled;
	}

	public void setTransferEnabled(boolean isTransferEnabled) { this.isTransferEnabled = isTransferEnabled; }

	/**
	 * Any string is accepted; a value other than "blind", "full" or "talk-first" makes all three
	 * transfer predicates false even while isTransferEnabled stays true.
	 */
	public void setTransferType(String type) { this.transferType = type; }

	public void setConferenceServiceUri(String conferenceServiceUri) { this.conferenceServiceUri = conferenceServiceUri; }
	
	/**
	 * @return Returns where the configuration was loaded from
	 * @see {@link #MOVIALCONFIG_FORMWHERE_NULL}
	 * @see {@link #MOVIALCONFIG_FORMWHERE_SDCARD}
	 * @see {@link #MOVIALCONFIG_FORMWHERE_APP}
	 */
	public int getWhere() { return this.where; }

	/**
	 * Returns 0 until setId is called.
	 */
	public int getId() { return this.id; }

	/**
	 * @return Returns profile's name
	 */
	public String getName() { return this.name; }

	/**
	 * @return Returns proxy host
	 */
	public String getProxyHost() { return this.proxyHost; }

	/**
	 * @return Returns proxy/sbc port number
	 */
	public int getProxyPort() { return this.proxyPort; }

	/**
	 * @return Returns sip registration host
	 */
	public String getRegisterHost() { return this.registerHost; }

	/**
	 * @return Returns sip registration port
	 */
	public int getRegisterPort() { return this.registerPort; }

	/**
	 * @return Returns sip local port
	 */
	public int getLocalPort() { return this.mLocalPort; }

	/**
	 * @return Returns domain
	 */
	public String getDomain() { return this.domain; }

	/**
	 * @return Returns if profile is active
	 */
	public boolean isActive() { return this.isActive; }

	public String getXdmRoot() { return this.xdmRoot; }

	/**
	 * Returns "udp" unless overridden, never null unless a caller stored null.
	 */
	public String getConnectType() { return this.connectType; }

	public String getRLSUri() { return this.rlsUri; }

	public boolean isRcsTelUri() { return this.rcsTelUri; }

	public String getSipUserAgent() { return this.sipUserAgent; }

	public String getGroupServiceUri() { return this.groupServiceUri; }

	/**
	 * @return Returns is mmtel feature is enabled
	 */
	public boolean isMMTelEnabled() { return this.mmtelenabled; }

	public String getRealm() { return this.realm; }

	/**
	 * @return Returns is Audio used for calls
	 */
	public boolean isAudioEnabled() { return this.audioenabled; }

	/**
	 * @return Returns if Video can be used with the call
	 */
	public boolean isVideoConfigEnabled() { return this.videoenabled; }

	public boolean isPaniEnabled() { return this.panienabled; }

	public boolean isCallPullEnabled() { return this.isCallPullEnabled; }

	public boolean isChatEnabled() { return this.chatenabled; }

	public boolean isGroupChatEnabled() { return this.groupchatenabled; }

	public boolean isCallLogsEnabled() { return this.calllogsenabled; }

	/**
	 * Returns the stored value unchanged; 120000 by default.
	 */
	public long getGpsLocationUpdateInterval() {return this.gpsLocationUpdateInterval; }

	/**
	 * @return Returns ICSI reference for g.3gpp.icsi-ref feature tag
	 */
	public String getIcsiRef() { return this.icsiRef; }

	/**
	 * @return Returns IARI reference for g.3gpp.iari-ref feature tag
	 */
	public String getIariRef() { return this.iariRef; }

	public String getTags() { return this.tags; }

	public String getRlsListDocRoot() { return this.rlsListDocRoot; }

	public String getRlstListDocName() { return this.rlstListDocName; }

	public String getResouceListDocRoot() { return this.resouceListDocRoot; }

	public String getResouceListDocName() { return this.resouceListDocName; }

	public String getResouceListRosterListName() { return this.resouceListRosterListName; }

	public String getResourceListRevokeListName() { return this.resourceListRevokeListName; }

	public String getResouceListBlockListName() { return this.resouceListBlockListName; }

	public String getPresRulesDocRoot() { return this.presRulesDocRoot; }

	public String getPresRulesDocName() { return this.presRulesDocName; }

	public String getAvatarDocRoot() { return this.avatarDocRoot; }

	public String getAvatarDocName() { return this.avatarDocName; }

	public String getAvatarDocContentType() { return this.avatarDocContentType; }

	public String getSipUserName() { return this.sipUserName; }

	public String getSipPassword() { return this.sipPassword; }

	public String getPhoneNumber() { return this.phoneNumber; }

	public String getXsiRoot() { return this.xsiRoot; }

	public String getVoicemailCenterNumber() { return this.voicemailCenterNumber; }

	/**
	 * @return Returns is transfer enabled
	 */
	public boolean isTransferEnabled() {
		// Returns the raw switch only; use the typed predicates below when the transfer mode
		// matters.
		return this.isTransferEnabled;
	}

	/**
	 * True only for a "full" type, case-insensitively, so "FULL" also counts; a null type makes it
	 * false because equalsIgnoreCase(null) is false.
	 */
	public boolean isFullTransferEnabled() {
		return isTransferEnabled && TRANSFER_TYPE_FULL.equalsIgnoreCase(transferType);
	}

	/**
	 * True for "blind" or "full" while transfer is enabled. Example: type "talk-first" gives false
	 * here but true from isTalkFirstTransferEnabled.
	 */
	public boolean isBlindTransferEnabled() {
		return isTransferEnabled && (TRANSFER_TYPE_BLIND.equalsIgnoreCase(transferType) ||
				TRANSFER_TYPE_FULL.equalsIgnoreCase(transferType));
	}

	/**
	 * True for "talk-first" or "full" while transfer is enabled; "blind" gives false here.
	 */
	public boolean isTalkFirstTransferEnabled() {
		return isTransferEnabled && (TRANSFER_TYPE_TALK_FIRST.equalsIgnoreCase(transferType) ||
				TRANSFER_TYPE_FULL.equalsIgnoreCase(transferType));
	}

	/**
	 * Returns the stored string as set, without case normalization.
	 */
	public String getTransferType() { return this.transferType; }

	public String getConferenceServiceUri() { return this.conferenceServiceUri; }

	public String getChatType() {
		return chattype;
	}

	public void setChatType(String chattype) {
		this.chattype = chattype;
	}

	/**
	 * These three defaults start false and are independent of the matching *Shown visibility
	 * switches.
	 */
	public boolean getBroadworksAnywhereCallControlDefault() {
		return broadworksAnywhereCallControlDefault;
	}

	public void setBroadworksAnywhereCallControlDefault(boolean defaultValue) {
		this.broadworksAnywhereCallControlDefault = defaultValue;
	}

	public boolean getBroadworksAnywhereDiversionInhibitorDefault() {
		return broadworksAnywhereDiversionInhibitorDefault;
	}

	public void setBroadworksAnywhereDiversionInhibitorDefault(boolean defaultValue) {
		this.broadworksAnywhereDiversionInhibitorDefault = defaultValue;
	}

	public boolean getBroadworksAnywhereAnswerConfirmationDefault() {
		return broadworksAnywhereAnswerConfirmationDefault;
	}

	public void setBroadworksAnywhereAnswerConfirmationDefault(boolean defaultValue) {
		this.broadworksAnywhereAnswerConfirmationDefault = defaultValue;
	}

	/**
	 * Both the user name and the password must be non-null and non-empty; either one missing gives
	 * false.
	 */
	public boolean hasSipCredentials() {
		return !TextUtils.isEmpty(sipUserName) && !TextUtils.isEmpty(sipPassword);
	}

	/**
	 * Same rule as hasSipCredentials applied to the XMPP pair, which is stored separately from the
	 * SIP credentials.
	 */
	public boolean hasXmppCredentials() {
		return !TextUtils.isEmpty(xmppUserName) && !TextUtils.isEmpty(xmppPassword);
	}

	public void setXMPPUserName(String username) {
		this.xmppUserName = username;
	}

	public void setXMPPPassword(String password) {
		this.xmppPassword = password;
	}
	
	/**
	 * Replaces the 5222 default; the port is not range-checked.
	 */
	public void setXmppRegisterPort(int registerPort) {
		this.xmppRegisterPort = registerPort;
	}

	public void setXmppDomain(String domain) {
		this.xmppDomain = domain;
	}

	/**
	 * Replaces the resource id read from application resources at construction.
	 */
	public void setResource(String resource) {
		this.xmppResource = resource;
	}

	public void setSSLAuthenticationEnabled(boolean enabled) {
		this.isXmppSSLEnabled = enabled;
	}

	public void setSASLAuthenticationEnabled(boolean enabled) {
		this.isXmppSASLEnabled = enabled;
	}

	public void setAutoSubscribeEnabled(boolean enabled) {
		this.isXmppAutoSubscribeEnabled = enabled;
	}

	public void setQuerySubscribeEnabled(boolean enabled) {
		this.isXmppQuerySubscribeEnabled = enabled;
	}

	/**
	 * Stored unscaled; the getter returns exactly this number, 0 until set.
	 */
	public void setKeepAliveInterval(int keep_alive_interval_sec) {
		this.xmppKeepAliveIntervalSec = keep_alive_interval_sec;
	}

	/**
	 * Stored unscaled like the interval; no check that it relates to the interval.
	 */
	public void setKeepAliveTimeout(int keep_alive_timeout_sec) {
		this.xmppKeepAliveTimeoutSec = keep_alive_timeout_sec;
	}

	/**
	 * Defaults to true, so this setter is how multiple resources are turned off.
	 */
	public void setUseMultipleResources(boolean useMultipleResources) {
		this.useXmppMultipleResources = useMultipleResources;
	}

	public String getXmppUserName() {
		return xmppUserName;
	}

	public String getXmppPassword() {
		return xmppPassword;
	}
	
	public int getXmppRegisterPort() {
		return xmppRegisterPort;
	}

	/**
	 * Null until setXmppDomain; not derived from the SIP domain field.
	 */
	public String getXmppDomain() {
		return xmppDomain;

	}

	/**
	 * Returns the resource-derived default unless setResource replaced it.
	 */
	public String getResource() {
		return xmppResource;
	}

	public boolean isXmppSSLEnabled() {
		return isXmppSSLEnabled;
	}

	public boolean isXmppSASLEnabled() {
		return isXmppSASLEnabled;
	}

	public boolean isAutoSubscribeEnabled() {
		return isXmppAutoSubscribeEnabled;
	}

	public boolean isQuerySubscribeEnabled() {
		return isXmppQuerySubscribeEnabled;
	}

	/**
	 * Returns 0 until setKeepAliveInterval is called.
	 */
	public int getKeepAliveInterval() {
		return xmppKeepAliveIntervalSec;
	}

	public int getKeepAliveTimeout() {
		return xmppKeepAliveTimeoutSec;
	}

	/**
	 * Uses a get prefix although it returns a boolean; reads useXmppMultipleResources.
	 */
	public boolean getUseMultipleResources() {
		return useXmppMultipleResources;
	}

	public boolean isConferenceEnabled() {

		// The switch alone is not enough: the URI must be non-empty and not just the bare scheme.
		// Traced: null or "" gives false; "sip:" or "SIP:" gives false through equalsIgnoreCase;
		// "sip:conf@host" gives true. Because the URI starts null, a fresh profile reports false
		// despite the switch defaulting to true.
		return (isConferenceEnabled)
				&& (!TextUtils.isEmpty(conferenceServiceUri) && !"sip:".equalsIgnoreCase(conferenceServiceUri));

	}
}
