/*
 * Lets the user switch app logging and log-file writing on or off, email an archive of the logs,
 * or delete them. The saved flags in UCSharedPreference drive the screen: initView and onStart
 * read them into the two checkboxes and the Log switches, and onPreferenceChange writes user
 * toggles back, updates Log and pushes the combined state to the native manager held by the
 * application. The email and delete entries are handled in onPreferenceTreeClick. The application
 * is notified of state changes on resume and on stop.
 */
package com.welmelin.android.common.ui.setting;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.util.CommonFunction;

import java.io.FileNotFoundException;

/**
 * Activity for handling troubleshooting actions.
 */
public class TroubleshootingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    // TAG for logging
    private static final String TAG = Log.getTagClient(TroubleshootingActivity.class);

    // Keys for referencing custom preference objects.
    private static final String LOGS_ENABLED_KEY = "logs_enabled_checkbox";
    /**
     * These keys must match the keys declared in R.xml.troubleshooting_settings, because initView
     * and onStart call methods on the result of findPreference without a null check.
     */
    private static final String LOGS_WRITING_ENABLED_KEY = "logs_writing_enabled_checkbox";
    private static final String LOGS_EMAIL_LOGS_KEY = "email_logs";
    private static final String LOGS_DELETE_LOGS_KEY = "delete_logs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();

    }

    /**
     * Initializes the view. Creates UI elements and sets up event handling.
     */
    private void initView() {
        // The preferences have to be inflated before the findPreference lookups below; the
        // checkbox states from the XML are then replaced by the saved flags.
        addPreferencesFromResource(R.xml.troubleshooting_settings);
        CheckBoxPreference enableLogging = (CheckBoxPreference) findPreference(LOGS_ENABLED_KEY);

        boolean isEnabled = UCSharedPreference.isLoggingEnabled();
        if (isEnabled) {
            Log.enableLogging();
        } else {
            Log.disableLogging();
        }
        enableLogging.setChecked(isEnabled);
        // Registering this activity sends every toggle of either checkbox to onPreferenceChange.
        enableLogging.setOnPreferenceChangeListener(this);

        CheckBoxPreference enableLogWriting = (CheckBoxPreference) findPreference(LOGS_WRITING_ENABLED_KEY);

        boolean isWritingEnabled = UCSharedPreference.isLogWritingEnabled();
        enableLogWriting.setChecked(isWritingEnabled);
        if (isWritingEnabled) {
            Log.enableWriteToFile();
        } else {
            Log.disableWriteToFile();
        }
        enableLogWriting.setOnPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        Log.detector(TAG, "onResume()#started");
        super.onResume();
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        Log.detector(TAG, "onResume()#finished");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // This runs on every start. Unlike initView, it applies file writing only while logging is
        // on, so a saved writing flag of true with logging false still leaves file writing
        // disabled.
        CheckBoxPreference enableLogging = (CheckBoxPreference) findPreference(LOGS_ENABLED_KEY);
        boolean isEnabled = UCSharedPreference.isLoggingEnabled();
        enableLogging.setChecked(isEnabled);
        if (isEnabled) {
            Log.enableLogging();

            CheckBoxPreference enableLogWriting = (CheckBoxPreference) findPreference(LOGS_WRITING_ENABLED_KEY);
            boolean isWritingEnabled = UCSharedPreference.isLogWritingEnabled();
            enableLogWriting.setChecked(isWritingEnabled);
            if (isWritingEnabled) {
                Log.enableWriteToFile();
            } else {
                Log.disableWriteToFile();
            }
        } else {
            Log.disableLogging();
            Log.disableWriteToFile();
        }

    }

    @Override
    protected void onStop() {
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        super.onStop();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean isEnabled;
        String key = preference.getKey();

        // Turning main logging on or off always resets file writing to off in the saved flag, the
        // writing checkbox and Log, so the user must enable writing again.
        if (LOGS_ENABLED_KEY.equals(key)) {
            isEnabled = (Boolean) newValue;
            UCSharedPreference.setLoggingEnabled(isEnabled);
            UCSharedPreference.setLogWritingEnabled(false);
            if (isEnabled) {
                Log.enableLogging();
            } else {
                Log.disableLogging();
            }

            ClientCommonApplication.getInstance().getTPJniManager().setSpiritLog(isEnabled);

            CheckBoxPreference writeLogs = (CheckBoxPreference) findPreference(LOGS_WRITING_ENABLED_KEY);
            if (writeLogs != null) {
                writeLogs.setChecked(false);
            }
            Log.disableWriteToFile();

        } else if (LOGS_WRITING_ENABLED_KEY.equals(key)) {
            isEnabled = (Boolean) newValue;
            UCSharedPreference.setLogWritingEnabled(isEnabled);
            if (isEnabled) {
                Log.enableWriteToFile();
            } else {
                Log.disableWriteToFile();
            }
        }
        // Whichever key changed, the native side receives the combined state. For example, logging
        // on with writing on sends (true, true), while logging off sends (false, false) whatever
        // the saved writing flag holds.
        if (UCSharedPreference.isLoggingEnabled()) {
            ClientCommonApplication.getInstance().getTPJniManager()
                    .setLoggingInfo(true, UCSharedPreference.isLogWritingEnabled());
        } else {
            ClientCommonApplication.getInstance().getTPJniManager().setLoggingInfo(false, false);
        }

        // Returning true lets the checkbox accept the new value.
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        boolean handled = true;
        if (LOGS_EMAIL_LOGS_KEY.equals(key)) {
            try {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("application/zip");

                // A recipient is added only when a build-time address is set; otherwise the intent
                // carries no recipient.
                if (!TextUtils.isEmpty(UCBuildTimeProperties.TROUBLESHOOTING_EMAIL)) {
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { UCBuildTimeProperties.TROUBLESHOOTING_EMAIL });
                }

                // The subject is formatted from the app name, a "model release" string and the
                // application version.
                String subject = getString(R.string.log_report_email_subject, getString(R.string.app_name), Build.MODEL + " "
                        + Build.VERSION.RELEASE, CommonFunction.getApplicationVersion(this));

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.log_report_email_body));
                // If getLogsArchiveUri throws FileNotFoundException, no chooser is started and the
                // catch shows the no_log_file toast.
                emailIntent.putExtra(Intent.EXTRA_STREAM, Log.getLogsArchiveUri());
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail_chooser_text)));

            } catch (FileNotFoundException e) {
                Toast.makeText(this, R.string.no_log_file, Toast.LENGTH_SHORT).show();
            }
        } else if (LOGS_DELETE_LOGS_KEY.equals(key)) {
            Log.deleteAllLogs();
            Toast.makeText(this, R.string.logs_deleted, Toast.LENGTH_SHORT).show();
        } else {
            // Returning false leaves clicks on any other preference to the default handling.
            handled = false;
        }
        return handled;
    }
}
