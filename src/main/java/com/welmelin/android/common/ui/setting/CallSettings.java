/*
 * Keeps one shared, in-memory set of outgoing call settings and user profile flags, and decides
 * which outgoing call option is currently usable. The constructor loads the chosen option and the
 * own phone number from UCSharedPreference once, and their setters write both the cached field and
 * the preference. The profile flags are never persisted and start false, so callers must set them
 * before canCallBack, canCallThrough or getOutgoingCallOption give meaningful results.
 * getOutgoingCallOption combines the saved choice, the replaceable default, the application
 * configuration and those flags, and falls back to option 4 whenever the picked option cannot be
 * used.
 */
package com.welmelin.android.common.ui.setting;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.configuration.UCSharedPreference;

public class CallSettings {

	/**
	 * Created lazily by getInstance and shared by every caller for the life of the process.
	 */
	private static CallSettings instance = null;

	// -1 means no call option has been chosen
	private int outgoingCallOption = -1;
	/**
	 * Used when nothing was chosen or the configuration hides the default call type; only replaced
	 * through setOutgoingCallOptionDefault and not persisted.
	 */
	private int outgoingCallOptionDefault = 4;

	// user profile
	private String ownPhoneNumber;
	/**
	 * Profile flags live only in memory; hasMobility, hasAnywhere and hasRemoteOffice feed
	 * canCallBack and canCallThrough, so leaving them false makes options 1 and 0 fall back to 4.
	 */
	private boolean hasRemoteOffice = false;
	private boolean hasAnywhere = false;
	private boolean hasMobility = false;
	private boolean hasVoiceMail = false;
	private boolean hasThirdPartyVoiceMail = false;
	private boolean hasAnywhereLoactions = false;
	private boolean hasActiveAnywhereLocation = false;

	// TODO: ownPhoneNumber should not be stored to two places
	// (UCSharedPreference and CallSettings)
	private CallSettings() {
		// Read once here; the cached fields are later kept in step with the preferences only
		// through this class's setters.
		outgoingCallOption = UCSharedPreference.getOutgoingCallOption();
		ownPhoneNumber = UCSharedPreference.getOwnPhoneNumber();
	}

	public static CallSettings getInstance(Context ctx) {

		// The unlocked check avoids taking the lock on every call, and the second check inside the
		// lock stops two racing threads from each building an instance.
		if (instance == null) {
			synchronized (CallSettings.class) {
				if (instance == null) {
					instance = new CallSettings();
				}
			}
		}
		return instance;
	}

	/**
	 * The stored choice wins only if the configuration shows the default call type and a choice
	 * exists; the checks below then downgrade options that cannot be used, for example a stored 3
	 * without SIP credentials returns 4, and a stored -1 returns the default.
	 */
	public int getOutgoingCallOption() {
		int option;
		if (ClientCommonApplication.getInstance().getUCConfiguration()
				.isDefaultCallTypeShown()
				&& outgoingCallOption != -1) {
			option = outgoingCallOption;
		} else {
			option = outgoingCallOptionDefault;		
		}
		
		// options that are not available fall back to option 4
		if (!ClientCommonApplication.getInstance().getUCConfiguration()
				.hasSipCredentials()
				&& option == 3) {
			option = 4;
		}

		if (!canCallBack() && option == 1) {
			option = 4;
		}

		if (!canCallThrough() && option == 0) {
			option = 4;
		}

		return option;
	}

	/**
	 * Persisting here lets the constructor restore the choice after the process restarts.
	 */
	public void setOutgoingCallOption(int outgoingCallOption) {
		this.outgoingCallOption = outgoingCallOption;
		UCSharedPreference.setOutgoingCallOption(outgoingCallOption);
	}

	
	public void setOutgoingCallOptionDefault(int defaultCallOption) {

		this.outgoingCallOptionDefault = defaultCallOption;
	}
	
	/**
	 * Get desktop phone number <br/>
	 * If client doesn't have desktop number manually, the default value is the
	 * SIM number
	 * 
	 * @return the own phone number
	 */
	public String getOwnPhoneNumber(Context ctx) {
		// When no number is stored (null or empty), the SIM line number from TelephonyManager is
		// returned instead; that fallback is not cached and may itself be null or empty.
		String num = ownPhoneNumber;

		if (TextUtils.isEmpty(ownPhoneNumber)) {
			TelephonyManager telMgr = (TelephonyManager) ctx
					.getSystemService(ctx.TELEPHONY_SERVICE);

			num = telMgr.getLine1Number();
		}
		return num;

	}

	/**
	 * set own phone number
	 * 
	 * @param ownPhoneNumber
	 *            the number to store
	 */
	public void setOwnPhoneNumber(String ownPhoneNumber) {
		this.ownPhoneNumber = ownPhoneNumber;
		UCSharedPreference.setOwnPhoneNumber(ownPhoneNumber);
	}

	public boolean hasRemoteOffice() {
		return hasRemoteOffice;
	}

	public void setHasRemoteOffice(boolean hasRemoteOffice) {
		this.hasRemoteOffice = hasRemoteOffice;
	}

	public boolean hasAnywhere() {
		return hasAnywhere;
	}

	public void setHasAnywhere(boolean hasAnywhere) {
		this.hasAnywhere = hasAnywhere;
	}

	public boolean hasMobility() {
		return hasMobility;
	}

	public void setHasMobility(boolean hasMobility) {
		this.hasMobility = hasMobility;
	}

	public boolean canCallThrough() {
		return hasMobility
				&& ClientCommonApplication.getInstance().getUCConfiguration()
						.isExtendedCallControlEnabled();
	}

	public boolean canCallBack() {

		// Call back needs any one of mobility, Anywhere or remote office, while call through needs
		// mobility specifically; both also need extended call control enabled in the
		// configuration.
		return (hasMobility || hasAnywhere || hasRemoteOffice)
				&& ClientCommonApplication.getInstance().getUCConfiguration()
						.isExtendedCallControlEnabled();
	}

	public boolean isHasVoiceMail() {

		return hasVoiceMail;
	}

	public void setHasVoiceMail(boolean hasVoiceMail) {
		this.hasVoiceMail = hasVoiceMail;
	}

	public boolean isHasThirdPartyVoiceMail() {
		return hasThirdPartyVoiceMail;
	}

	public void setHasThirdPartyVoiceMail(boolean hasThirdPartyVoiceMail) {
		this.hasThirdPartyVoiceMail = hasThirdPartyVoiceMail;
	}

	public boolean isHasAnywhereLoactions() {
		return hasAnywhereLoactions;
	}

	public void setHasAnywhereLoactions(boolean hasAnywhereLoactions) {
		this.hasAnywhereLoactions = hasAnywhereLoactions;
	}

	public boolean isHasActiveAnywhereLocation() {
		return hasActiveAnywhereLocation;
	}

	public void setHasActiveAnywhereLocation(boolean hasActiveAnywhereLocation) {
		this.hasActiveAnywhereLocation = hasActiveAnywhereLocation;
	}

}
