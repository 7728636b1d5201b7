/*
 * Common base for credential editor screens; a subclass supplies the XML resource and the username
 * and password keys. onCreate inflates the screen, takes the UserCredential passed under
 * CredentialsActivity.USER_CREDENTIAL and disables both fields, onStart copies the credential into
 * them, and onPreferenceChange writes edits back into that same object and marks it changed. On
 * Back or Home the edited credential is returned to the caller with RESULT_OK.
 */
package com.welmelin.android.common.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.bo.UserCredential;

public abstract class CredentialsActivityBase extends PreferenceActivity
		implements Preference.OnPreferenceChangeListener {
	
	private static final String TAG = Log.getTagClient(CredentialsActivityBase.class);

	/**
	 * Flipped to CREDENTIALS_CHANGED by onPreferenceChange and never reset in this class, so one
	 * edit is enough for onKeyDown to return a result.
	 */
	protected int credentialsChanged = Settings.CREDENTIALS_NOT_CHANGED;

	/**
	 * Null when the starting intent carried no credential; then the fields stay empty, edits are
	 * rejected and no result is returned.
	 */
	protected UserCredential userCredential = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(getPreferencesResId());
		userCredential = (UserCredential) getIntent().getSerializableExtra(
				CredentialsActivity.USER_CREDENTIAL);
		
		// Both fields start disabled, so they cannot be edited unless a subclass enables them
		// again.
		Preference username = findPreference(getUserNameKey());
		if(username != null){
			username.setEnabled(false);
		}
		Preference password = findPreference(getPasswordKey());
		if(password != null){
			password.setEnabled(false);
		}
	}

	@Override
	protected void onResume() {
		Log.detector(TAG, "onResume()#started");
		super.onResume();
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
		Log.detector(TAG, "onResume()#finished");
	}

	private void getPrefs() {
		Log.i(TAG, "getPrefs()#started");
		EditTextPreference usernamePref = (EditTextPreference) findPreference(getUserNameKey());		
		if (usernamePref != null) {
			if (userCredential != null) {
			    usernamePref.setSummary(userCredential.getAccount());
			    usernamePref.setText(userCredential.getAccount());
			}
		} else {
			Log.i(TAG, "getPrefs()#username=null");
		}

		EditTextPreference passwordPref = (EditTextPreference) findPreference(getPasswordKey());
		if (passwordPref != null) {
			if (userCredential != null) {
				// Only the text is set; unlike the username, the password is never written to the
				// summary, so it is not shown on the screen.
				passwordPref.setText(userCredential.getPassword());
			}
		} else {
			Log.i(TAG, "getPrefs()#password=null");
		}
		Log.i(TAG, "getPrefs()#finished");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Running in onStart refills the fields from userCredential every time the screen becomes
		// visible, so edits already applied to it are shown again.
		getPrefs();
	}

	@Override
	protected void onStop() {
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
				&& event.getRepeatCount() == 0) {
			Log.i(TAG ,
					"onKeyDown()#Exiting credentials view. credentialsChanged="
							+ credentialsChanged);
			// Without a change or a credential, control falls through to the default key handling
			// and no result is set, so the caller gets RESULT_CANCELED.
			if (credentialsChanged == Settings.CREDENTIALS_CHANGED) {
				if (userCredential != null) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra(CredentialsActivity.USER_CREDENTIAL,
							userCredential);
					setResult(RESULT_OK, resultIntent);
					finish();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Log.i(TAG, "onPreferenceChange()#started");
		String value = "";
		// Set before any check, so even a null preference or a missing credential counts as a
		// change.
		credentialsChanged = Settings.CREDENTIALS_CHANGED;
		if (preference != null) {
			if (preference.getKey().equals(getUserNameKey())) {
				value = (String) newValue;
				if (userCredential != null) {
					userCredential.setAccount(value);
					preference.setSummary(value);
				}
			} else if (preference.getKey().equals(getPasswordKey())) {
				value = (String) newValue;
				if (userCredential != null) {
					userCredential.setPassword(value);
				}
			}
		} else {
			Log.i(TAG, "onPreferenceChange()#preference=null");
		}

		Log.i(TAG, "onPreferenceChange()#finished");
		// Returning false when there is no credential makes the preference drop the new value,
		// keeping the screen in line with the missing data.
		return userCredential != null;
	}
	
	abstract protected String getUserNameKey();
	
	abstract protected String getPasswordKey();
	
	abstract protected int getPreferencesResId();

}
