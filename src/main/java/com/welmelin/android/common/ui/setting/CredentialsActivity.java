/*
 * Shows the credential menu from R.xml.credentialsettings, drops the SIP and XMPP entries when
 * those services are off, and on a tap opens the matching credentials editor. Each editor receives
 * a UserCredential under USER_CREDENTIAL: the XSI one is built from the last logged-in user and
 * password in UCSharedPreference, the SIP and XMPP ones from the application's UC configuration.
 * The application is notified on resume and on stop.
 */
package com.welmelin.android.common.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.bo.UserCredential;

public class CredentialsActivity extends PreferenceActivity {

	private static final String TAG = Log.getTagClient(CredentialsActivity.class);

	private static final String XSI_CREDENTIAL_KEY = "xsi_credentials";
	private static final String SIP_CREDENTIAL_KEY = "sip_credentials";
	private static final String XMPP_CREDENTIAL_KEY = "xmpp_credentials";
	
	/**
	 * Extra key shared with CredentialsActivityBase, which reads the credential under it and
	 * returns the edited credential under the same key.
	 */
	public static final String USER_CREDENTIAL = "usercredentials";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
	}

	@Override
	protected void onResume() {
		// Notified after super.onResume so the application sees this activity as already resumed.
		Log.detector(TAG, "onResume()#started");
		super.onResume();
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
		Log.detector(TAG, "onResume()#finished");
	}

	@Override
	protected void onStop() {
		// Notified before super.onStop, mirroring onResume, so the application hears of both
		// visibility changes.
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
		super.onStop();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		if (preference.getKey().equals(XSI_CREDENTIAL_KEY)) {
			Intent intent = new Intent(this, XsiCredentialsActivity.class);
			intent.putExtra(USER_CREDENTIAL, new UserCredential(
					UCSharedPreference.getLastLoggedInUser(),
					UCSharedPreference.getLastLoggedInPassword()));
			startActivity(intent);
		} else if(preference.getKey().equals(SIP_CREDENTIAL_KEY)){
			Intent intent = new Intent(this, SipCredentialsActivity.class);
			intent.putExtra(USER_CREDENTIAL,
					new UserCredential(ClientCommonApplication.getInstance()
							.getUCConfiguration().getSipUserName(),
							ClientCommonApplication.getInstance()
									.getUCConfiguration().getSipPassword()));
			startActivity(intent);
		} else if(preference.getKey().equals(XMPP_CREDENTIAL_KEY)){
		    Intent intent = new Intent(this, XmppCredentialsActivity.class);
	        intent.putExtra(USER_CREDENTIAL,
	                new UserCredential(ClientCommonApplication.getInstance()
	                        .getUCConfiguration().getXmppUserName(),
	                        ClientCommonApplication.getInstance()
	                                .getUCConfiguration().getXmppPassword()));
	        startActivity(intent);
		}
		// False reports the click as not handled, so the framework's default preference handling
		// still runs after any editor is launched.
		return false;
	}

	
	private void initView() {
		Log.i(TAG, "initView()#started");
		addPreferencesFromResource(R.xml.credentialsettings);

		// The casts require these XML entries to be PreferenceScreen items; removing them here
		// means the click handler never sees their keys.
		if(!ClientCommonApplication.getInstance().isSipEnabled()){
			PreferenceScreen sipCredential = (PreferenceScreen) findPreference(SIP_CREDENTIAL_KEY);
			this.getPreferenceScreen().removePreference(sipCredential);
		}
		
		if(!ClientCommonApplication.getInstance().isXmppEnabled()){
			PreferenceScreen xmppCredential = (PreferenceScreen) findPreference(XMPP_CREDENTIAL_KEY);
			this.getPreferenceScreen().removePreference(xmppCredential);
		}
		
		Log.i(TAG, "initView()#finished");
	}
}
