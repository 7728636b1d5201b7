/*
 * Holds the state of each call service feature under an integer service code, with one
 * CallSettingsDataEntry (enabled, supported, data) per code. getFeature and setFeature are the
 * only mapping from code to entry, and the per-field getters and setters all go through
 * getFeature, so a code missing from that switch behaves the same way everywhere: getters report
 * false or null. The entry references are volatile so a replaced entry becomes visible to other
 * threads, but the fields inside an entry are plain. getMobileLicense separately inspects a list
 * of service names that must be supplied first.
 */
package com.welmelin.android.common.ui.setting;

import java.util.ArrayList;

public class CallSettingsData {

	/**
	 * Mutable holder for one feature; the three fields default to false, false and null until set.
	 */
	class CallSettingsDataEntry {
		public boolean bEnabled; // Enable/Disable
		public boolean bSupported; // Feature supported
		public String data; // Data assigned to feature
	}

	/**
	 * Stays null until setServiceNames is called, and getMobileLicense reads it directly, so the
	 * names must be set before any license lookup.
	 */
	private ArrayList<String> serviceNames;

	/**
	 * Every code that getFeature knows starts with its own empty entry, so the getters below
	 * return defaults instead of null for those codes.
	 */
	private volatile CallSettingsDataEntry dnd = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry callFwdAlways = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry callFwdNoAnswer = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry callFwdBusy = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry callFwdNotReachable = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry remoteOffice = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry callingIdBlocking = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry broadworksAnywhere = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry broadworksMobility = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry simRinging = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry voiceManage = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry voiceThirdParty = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry logout = new CallSettingsDataEntry();

	public CallSettingsData() {
	}

	/**
	 * Codes not listed here, including 209, 212 and 213, return null.
	 */
	public CallSettingsDataEntry getFeature(int service) {
		CallSettingsDataEntry res = null;

		switch (service) {
		case 200:
			res = dnd;
			break;
		case 201:
			res = callFwdAlways;
			break;
		case 202:
			res = callFwdNoAnswer;
			break;
		case 203:
			res = callFwdBusy;
			break;
		case 204:
			res = callFwdNotReachable;
			break;
		case 205:
			res = remoteOffice;
			break;
		case 206:
			res = callingIdBlocking;
			break;
		case 207:
			res = broadworksAnywhere;
			break;
		case 208:
			res = broadworksMobility;
			break;
		case 210:
			res = logout;
			break;
		case 211:
			res = simRinging;
			break;
		case 214:
			res = voiceManage;
			break;
		case 215:
			res = voiceThirdParty;
			break;
		}
		return res;
	}

	/**
	 * Codes missing from this switch are silently ignored; passing a null entry for a listed code
	 * makes that code behave like an unknown one in the getters.
	 */
	public void setFeature(int service, CallSettingsDataEntry callSettingsDataEntry) {

		switch (service) {
		case 200:
			dnd = callSettingsDataEntry;
			break;
		case 201:
			callFwdAlways = callSettingsDataEntry;
			break;
		case 202:
			callFwdNoAnswer = callSettingsDataEntry;
			break;
		case 203:
			callFwdBusy = callSettingsDataEntry;
			break;
		case 204:
			callFwdNotReachable = callSettingsDataEntry;
			break;
		case 205:
			remoteOffice = callSettingsDataEntry;
			break;
		case 206:
			callingIdBlocking = callSettingsDataEntry;
			break;
		case 207:
			broadworksAnywhere = callSettingsDataEntry;
			break;
		case 208:
			broadworksMobility = callSettingsDataEntry;
			break;
		case 210:
			logout = callSettingsDataEntry;
			break;
		case 211:
			simRinging = callSettingsDataEntry;
			break;
		case 214:
			voiceManage = callSettingsDataEntry;
			break;
		case 215:
			voiceThirdParty = callSettingsDataEntry;
			break;
		}
	}

	/**
	 * Unknown codes and features without an entry report false rather than failing.
	 */
	public boolean isFeatureEnabled(int service) {
		boolean res = false;

		CallSettingsDataEntry entry = getFeature(service);
		if (entry != null)
			res = entry.bEnabled;
		return res;
	}

	/**
	 * Dereferences the looked-up entry directly, so the code must be one that getFeature maps to
	 * an entry.
	 */
	public void setFeatureEnabled(int service, boolean bEnabled) {
		CallSettingsDataEntry entry = getFeature(service);
		entry.bEnabled = bEnabled;
	}

	public boolean isFeatureSupported(int service) {

		boolean res = false;

		CallSettingsDataEntry entry = getFeature(service);
		if (entry != null)
			res = entry.bSupported;
		return res;
	}

	public void setFeatureSupported(int service, boolean bSupported) {
		CallSettingsDataEntry entry = getFeature(service);
		entry.bSupported = bSupported;
	}

	public String getFeatureData(int service) {
		String res = null;

		CallSettingsDataEntry entry = getFeature(service);
		if (entry != null)
			res = entry.data;
		return res;
	}

	/**
	 * Like the other setters, this needs a code that getFeature maps to a non-null entry.
	 */
	public void setFeatureData(int service, String data) {
		CallSettingsDataEntry entry = getFeature(service);
		entry.data = data;
	}

	public void setServiceNames(final ArrayList<String> serviceNames) {
		this.serviceNames = serviceNames;
	}

	public String getMobileLicense() {
		if (serviceNames.contains( "Client License 17")
				|| serviceNames.contains("BroadTouch Business Communicator Mobile \u2013 Video")
				){
			return "broadtouch business communicator mobile - video";
		} else if (serviceNames
				.contains("BroadTouch Business Communicator Mobile \u2013 Audio") ) {
				return "broadtouch business communicator mobile - audio";
		} else if (serviceNames
					.contains("BroadTouch Business Communicator Mobile")) {
				return "broadtouch business communicator mobile";
		} else {
			return null;
		}
	}

	@Override
	public String toString() {
		// Covers only some features (Anywhere, Mobility, simultaneous ringing and logout are left
		// out) and dereferences each listed entry, so none of them may have been set to null.
		return "CallSettingsData ["

				+ "dndEnable=" + dnd.bEnabled + ", callFwdAlwaysEnable="
				+ callFwdAlways.bEnabled + ", callFwdAlwaysTn="
				+ callFwdAlways.data + ", callFwdNoAnswerEnable="
				+ callFwdNoAnswer.bEnabled + ", callFwdNoAnswerTn="
				+ callFwdNoAnswer.data + ", callFwdBusyEnable="
				+ callFwdBusy.bEnabled + ", callFwdBusyTn=" + callFwdBusy.data
				+ ", callFwdNotReachableEnable="
				+ callFwdNotReachable.bEnabled + ", callFwdNotReachableTn="
				+ callFwdNotReachable.data + ", remoteOfficeEnable="
				+ remoteOffice.bEnabled + ", remoteOfficeTn="
				+ remoteOffice.data + ", hideNumber="
				+ callingIdBlocking.bEnabled + ", voiceManageEnable="
				+ voiceManage.bEnabled + ", voiceThirdPartyEnable="
				+ voiceThirdParty.bEnabled

				+ "]";
	}

}
