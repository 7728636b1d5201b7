/*
 * Shows the client settings as a preference screen, trimmed to what the current session allows,
 * and writes changes through UCSharedPreference. onCreate and rebuildPreferences inflate the
 * screen via initView, which hides entries based on login state, the help URL and the video rules,
 * and registers this activity as change listener on the entries it keeps. onPreferenceTreeClick
 * stores the video checkbox and opens sub-screens, while onPreferenceChange stores the password,
 * sign-in and language choices. A language change re-inflates the screen and sets languageChanged,
 * which onKeyDown turns into an OK result on Back. onStart re-reads the two sign-in checkboxes
 * from storage.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.util.StringUtils;

/**
 * Activity for client settings
 * 
 */
public class Settings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    private static final String TAG = Log.getTagClient(Settings.class);
    
    public static String CREDENTIALS_CHANGED_RESULT = "CREDENTIALS_CHANGED_RESULT";
    public static int CREDENTIALS_NOT_CHANGED = 0;
    public static int CREDENTIALS_CHANGED = 1;
    
    public static String LANGUAGE_CHANGED_RESULT = "LANGUAGE_CHANGED_RESULT";
    public static int LANGUAGE_NOT_CHANGED = 0;
    public static int LANGUAGE_CHANGED = 1;
    
    /**
     * Set to LANGUAGE_CHANGED by onPreferenceChange and never reset in this class, so after any
     * language pick the next Back press finishes with a result instead of the default handling.
     */
    protected int languageChanged = LANGUAGE_NOT_CHANGED;

	@Override
	protected void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    initView();
	}
	
    @Override
    protected void onResume(){
        Log.detector(TAG, "onResume()#started");
        super.onResume();
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        Log.detector(TAG, "onResume()#finished");
    }

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		Log.i(TAG, "onPreferenceTreeClick()#started. Preference key=" + preference.getKey());
		// The stored saved flag is read before it is set to true, so the info dialog appears only
		// when video is switched on and no video choice had been stored yet; later toggles are
		// stored silently. Returning true marks the click as handled.
		if (preference.getKey().equals("video_call_enabled_checkbox")) {
			CheckBoxPreference videoCheckbox = (CheckBoxPreference)preference;
			boolean wasVideocallSettingSaved = UCSharedPreference.isVideocallSettingSaved();
			UCSharedPreference.setVideocallEnabled(videoCheckbox.isChecked());
			UCSharedPreference.setVideocallSettingSaved(true);
			if(videoCheckbox.isChecked() && !wasVideocallSettingSaved) {
				showVideoEnabledDialog();
			}
			return true;
		} else if (preference.getKey().equals("call_settings")) {
			Intent intent = new Intent(this, CallSettingsActivity.class);
			startActivity(intent);
		} else if (preference.getKey().equals("credentials")) {
			Intent intent = new Intent(this, CredentialsActivity.class);
			startActivity(intent);
		} else if(preference.getKey().equals("help")) {
			// initView removes the help entry when the help URL is empty, so this branch runs only
			// when a URL is stored.
			Uri uri = Uri.parse(UCSharedPreference.getHelpUrl());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else if(preference.getKey().equals("troubleshooting")){
			Intent intent = new Intent(this, TroubleshootingActivity.class);
			startActivity(intent);
		}
		
		Log.i(TAG, "onPreferenceTreeClick()#finished");
		// The branches that open sub-screens fall through to here and return false, which leaves
		// the click to the framework's default handling.
		return false;
	}

	/**
	 * Every path returns true, so each change is accepted and the preference keeps the new value
	 * itself; the video key is only accepted here because its value is stored in
	 * onPreferenceTreeClick.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Log.i(TAG, "onPreferenceChange()#started");
		if (preference != null) {
			// Any change to remember-password, on or off, forces sign-in-automatically off, both
			// in storage and on the visible checkbox, so the user has to switch it back on.
			if (preference.getKey().equals("remember_password_checkbox")) {
				UCSharedPreference.setRememberPassword((Boolean) newValue);
				UCSharedPreference.setSignInAutomatically(false);
				Log.i(TAG, "onPreferenceChange()#Setting signInAutomatically=unchecked as password is not remembered");
				CheckBoxPreference signInAutomatically = (CheckBoxPreference) findPreference("signin_automatically_checkbox");
				if(signInAutomatically != null){
					signInAutomatically.setChecked(false);
				}else{
					Log.i(TAG, "onPreferenceChange()#signInAutomatically=null");
				}
			} else if (preference.getKey().equals("signin_automatically_checkbox")) {
				UCSharedPreference.setSignInAutomatically((Boolean) newValue);
			} else if (preference.getKey().equals("language")) {
                Log.i(TAG, "onPreferenceChange()#started");
                // Recorded first so onKeyDown can report the change to the caller.
                languageChanged = LANGUAGE_CHANGED;
                String language = (String)newValue;
                Log.i(TAG, "new Language= " + language);
                UCSharedPreference.setLanguage(language);
                ClientCommonApplication.getInstance().updateLanguage();
                // The application switches language first, and then the screen is re-inflated so
                // its entries are reloaded from resources.
                rebuildPreferences();
            } else if (preference.getKey().equals("video_call_enabled_checkbox")) {
				return true;
			}
		} else {
			Log.i(TAG, "onPreferenceChange()#preference=null");
		}
		Log.i(TAG, "onPreferenceChange()#finished");
		return true;
	}

	/**
	 * The screen is cleared before initView because adding the XML again would otherwise append a
	 * second copy of every entry; the title is set again as well.
	 */
	private void rebuildPreferences(){
	    getPreferenceScreen().removeAll();
	    setTitle(R.string.title_settings);
	    initView();
	}
	
	/**
	 * Expects an empty screen: it inflates R.xml.settings, then removes the entries the session
	 * does not allow and registers this activity as change listener on those it keeps.
	 */
	private void initView(){
		Log.i(TAG, "initView()#started");
		addPreferencesFromResource(R.xml.settings);
		ListPreference languages = (ListPreference) findPreference("language");
		if(languages != null){
			CharSequence[] seq = languages.getEntryValues();
			// With only one language there is nothing to choose, so the list is disabled and gets
			// no listener; otherwise StringUtils.indexof looks up the stored language among the
			// entry values and that index is selected.
			if(seq != null && seq.length == 1){
				languages.setEnabled(false);
			}else{
				languages.setOnPreferenceChangeListener(this);
				String value = UCSharedPreference.getLanguage();
				int index = StringUtils.indexof(seq, value);
				Log.i(TAG, "[languages] Language= " + value + ";index=" + index);
				languages.setValueIndex(index);
				Log.i(TAG, "[languages] Language= " + value + ";value=" + languages.getValue() + ";index=" + index);
			}
		}
		
		CheckBoxPreference rememberPassword = (CheckBoxPreference) findPreference("remember_password_checkbox");
		if(rememberPassword != null){
			// Remember-password and sign-in-automatically are kept and listened to only while
			// logged in; when logged out both are removed.
			if(ClientCommonApplication.getInstance().isLoggedIn()){
				rememberPassword.setOnPreferenceChangeListener(this);
			}else{
				getPreferenceScreen().removePreference(rememberPassword);
			}
		}else{
			Log.i(TAG, "initView()#rememberPassword=null");
		}
		
		CheckBoxPreference signInAutomatically = (CheckBoxPreference) findPreference("signin_automatically_checkbox");
		if(signInAutomatically != null){
			if(ClientCommonApplication.getInstance().isLoggedIn()){
				signInAutomatically.setOnPreferenceChangeListener(this);
			}else{
				getPreferenceScreen().removePreference(signInAutomatically);
			}
		}else{
			Log.i(TAG, "initView()#signInAutomatically=null");
		}

		// Video settings
		CheckBoxPreference videoCheckbox = (CheckBoxPreference) findPreference("video_call_enabled_checkbox");
		// The video checkbox stays only when the user is logged in, the stored video setting is
		// enabled, the white-list feature is on and this device is not in the white list; every
		// other combination removes it.
		if(!ClientCommonApplication.getInstance().isLoggedIn()){
			getPreferenceScreen().removePreference(videoCheckbox);
		} else{
			if(UCSharedPreference.isVideoSettingEnabled()){
				// The checked state is loaded from storage before visibility is decided, so a
				// checkbox that is added back already shows the stored value.
				videoCheckbox.setChecked(UCSharedPreference.isVideocallEnabled());
				if(UCBuildTimeProperties.IS_VIDEO_WHITE_LIST_ENABLED) {
					if(ClientCommonApplication.getInstance().isDeviceInVideoWhiteList()) {
						getPreferenceScreen().removePreference(videoCheckbox);
					} else {
						// removePreference detaches the entry from the screen, so it is added back
						// only when no entry with that key is present, which avoids a duplicate.
						if(getPreferenceScreen().findPreference("video_call_enabled_checkbox") == null){
							getPreferenceScreen().addPreference(videoCheckbox);
						}
						videoCheckbox.setOnPreferenceChangeListener(this);
					}
				} else {
					getPreferenceScreen().removePreference(videoCheckbox);
				}
			} else {
				getPreferenceScreen().removePreference(videoCheckbox);
			}
		}
		
		String helpUrl = UCSharedPreference.getHelpUrl();
		// With no help URL the help entry would have nothing to open, so it is removed.
		if (TextUtils.isEmpty(helpUrl)){
			Preference description = findPreference("help");
			getPreferenceScreen().removePreference(description);
		}
		
		// The call settings and credentials screens are offered only to a logged-in user.
		if(!ClientCommonApplication.getInstance().isLoggedIn()){
			Preference callSettings = findPreference("call_settings");
			getPreferenceScreen().removePreference(callSettings);
			
			Preference credentials = findPreference("credentials");
			getPreferenceScreen().removePreference(credentials);
		}
		
		Log.i(TAG, "initView()#finished");
	}
	
	/**
	 * Called from onStart so the two sign-in checkboxes match storage each time the screen becomes
	 * visible; entries that initView removed are not found and are skipped.
	 */
	private void getPrefs() {
		Log.i(TAG, "getPrefs()#started");
		
		CheckBoxPreference rememberPassword = (CheckBoxPreference) findPreference("remember_password_checkbox");
		if(rememberPassword != null){
			rememberPassword.setChecked(UCSharedPreference.shouldRememberPassword());
		}
		
		CheckBoxPreference signInAutomatically = (CheckBoxPreference) findPreference("signin_automatically_checkbox");
		if(signInAutomatically != null){
			signInAutomatically.setChecked(UCSharedPreference.shouldSignInAutomatically());
		}
		
		Log.i(TAG, "getPrefs()#finished");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		Log.e(TAG, "locale=" + newConfig.locale);
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onStart(){
	    super.onStart();
		getPrefs();
	}

	@Override
	protected void onStop(){
	    ClientCommonApplication.getInstance().notifyActivityStateChanged();
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		Log.v("TestLangActivity", "onKeyDown");
		// Only the first Back event of a key press after a language change is consumed: the caller
		// receives RESULT_OK with the LANGUAGE_CHANGED_RESULT extra set, and this screen finishes.
		// Any other key event gets the default handling, and no result is set here.
		if ( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) &&
			 (languageChanged == LANGUAGE_CHANGED)) {
			Log.v("TestLangActivity", "languageChanged == LANGUAGE_CHANGED");
			Intent resultIntent = new Intent();
            resultIntent.putExtra(LANGUAGE_CHANGED_RESULT, "SOMENONESENSE");
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
            return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Informational only; the OK button has no listener, so it just closes the dialog.
	 */
	private void showVideoEnabledDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pre_video_call_enabled)
			   .setMessage(R.string.pre_video_call_prompt)
			   .setPositiveButton(R.string.ok, null)
			   .create().show();
	}

}
