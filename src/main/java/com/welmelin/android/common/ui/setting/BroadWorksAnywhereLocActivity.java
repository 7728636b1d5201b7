/*
 * Edits one alert location as a preference screen whose values live under alertloc_* keys that the
 * caller fills before starting it. With no telephone number in the intent the screen adds a new
 * location; otherwise it updates the one identified by that number. Done, and in edit mode the
 * back key, send the current preference values through addUpdateLocRequest, and the screen
 * finishes only when that request does not fail. Delete removes the location and finishes on
 * success. onSharedPreferenceChanged, registered only between onResume and onPause, keeps
 * summaries in step with edits and, while adding, enables Done once a number is entered.
 */
package com.welmelin.android.common.ui.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.utils.BackgroundToast;
import com.welmelin.android.common.xsi.XsiRequestException;
import com.welmelin.android.common.xsi.XsiRequestManager;

public class BroadWorksAnywhereLocActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Intent extra holding the telephone number of the location to edit.
     * Without it, a new location is added.
     */
    public static final String EXTRA_TELEPHONE_NUMBER = "alertloc_tn";

    private XsiRequestManager xsiRequestManager;
    private Handler uiHandler;

    /**
     * Number from the intent; null means add mode. It stays fixed even if the user edits the
     * number preference, so updates and deletes address the location as it was opened.
     */
    private String tn;
    private boolean bAddingLoc = false;
    private Button btnDone;
    private Button btnDelete;
    private Button btnRevert;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.broadworksanywhereloc);
        addPreferencesFromResource(R.xml.broadworksanywherelocpref);

        if (this.getIntent() != null)
            tn = getIntent().getStringExtra(EXTRA_TELEPHONE_NUMBER);

        uiHandler = new Handler();
        xsiRequestManager = new XsiRequestManager(this.getApplicationContext());

        btnDone = (Button) findViewById(R.id.broadworksanywherelocdonebutton);
        btnDelete = (Button) findViewById(R.id.broadworksanywherelocdeletebutton);
        btnRevert = (Button) findViewById(R.id.broadworksanywherelocrevertbutton);

        // In add mode Done starts disabled because no number has been entered yet, and Delete is
        // hidden because there is nothing on the server to remove.
        if (tn == null) {
            // Add loc
            bAddingLoc = true;
            btnDone.setText(R.string.add);
            btnDone.setEnabled(false);

            btnDelete.setVisibility(View.GONE);
        }

        btnDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addUpdateLocRequest(bAddingLoc, tn);
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteLocRequest(tn);
            }
        });

        btnRevert.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Fields the configuration hides are removed from the alert_locations group. The number
        // and, when shown, the description get their stored values as summaries, or an empty
        // string when the key is absent.
        Preference alert_locations = findPreference("alert_locations");
        if (alert_locations != null) {
            SharedPreferences sp = getPreferenceScreen()
                    .getSharedPreferences();
            Preference description = findPreference("alertloc_description");
            if (!ClientCommonApplication.getInstance().getUCConfiguration().isBroadworksAnywhereDescriptionShown()) {
            	((PreferenceGroup) alert_locations)
                    .removePreference(description);
			} else {
				description.setSummary(sp.getString(
						"alertloc_description", ""));
			}
            Preference telephone_number = findPreference("alertloc_tn");
            telephone_number.setSummary(sp.getString("alertloc_tn", ""));

            CheckBoxPreference call_control = (CheckBoxPreference) findPreference("alertloc_call_control");
            if (!ClientCommonApplication.getInstance().getUCConfiguration().isBroadworksAnywhereCallControlShown()) {
                ((PreferenceGroup) alert_locations)
                        .removePreference(call_control);
            }
            if (!ClientCommonApplication.getInstance().getUCConfiguration().isBroadworksAnywhereDiversionInhibitorShown()) {
                CheckBoxPreference diversion_inhibitor = (CheckBoxPreference) findPreference("alertloc_diversion_inhibitor");
                ((PreferenceGroup) alert_locations)
                        .removePreference(diversion_inhibitor);
            }
            if (!ClientCommonApplication.getInstance().getUCConfiguration().isBroadworksAnywhereAnswerConfirmationShown()) {
                CheckBoxPreference answer_confirmation = (CheckBoxPreference) findPreference("alertloc_answer_confirmation");
                ((PreferenceGroup) alert_locations)
                        .removePreference(answer_confirmation);
            }
        }
    }

    /**
     * Builds the request body from the stored preferences on a background thread. A missing active
     * flag counts as false, and the other three flags fall back to the configuration's defaults,
     * so a field hidden from the screen still gets a value. Adding posts config; updating puts it
     * under _tn, the number the screen opened with, while config.tn carries the number now in the
     * preferences.
     */
    private void addUpdateLocRequest(final boolean bAdding, final String _tn) {
        new Thread(new Runnable() {
            public void run() {
                final BroadWorksAnywhereLocData config = new BroadWorksAnywhereLocData();

                SharedPreferences sharedPrefs = getPreferenceScreen()
                        .getSharedPreferences();
                config.tn = new String(sharedPrefs.getString("alertloc_tn", ""));
                config.description = new String(sharedPrefs.getString("alertloc_description", ""));
                config.bActive = sharedPrefs.getBoolean("alertloc_active",
                        false);
                config.bCallControl = sharedPrefs.getBoolean("alertloc_call_control", ClientCommonApplication.getInstance().getUCConfiguration().getBroadworksAnywhereCallControlDefault());
                config.bUseDiversionInhibitor = sharedPrefs.getBoolean("alertloc_diversion_inhibitor", ClientCommonApplication.getInstance().getUCConfiguration().getBroadworksAnywhereDiversionInhibitorDefault());
                config.bAnswerConf = sharedPrefs.getBoolean("alertloc_answer_confirmation", ClientCommonApplication.getInstance().getUCConfiguration().getBroadworksAnywhereAnswerConfirmationDefault());

                boolean hasError = false;
                try {
                    if (bAdding) {
                        xsiRequestManager.postBroadWorksAnywhereLocServicesRequest(config);
                    } else {
                        xsiRequestManager.putBroadWorksAnywhereLocServicesRequest(_tn, config);
                    }
                } catch (XsiRequestException e) {
                    BackgroundToast.show(BroadWorksAnywhereLocActivity.this,
                            getString(R.string.error) + e.getMessage());
                    hasError = true;
                }
                
                final boolean hasEr = hasError;
                
                uiHandler.post(new Runnable() {
                    public void run() {
                        if (!hasEr)
                            finish();

                    }
                });
            }
        }).start();
    }

    /**
     * The delete call reports success as a boolean rather than throwing; false keeps the screen
     * open with a short error toast.
     */
    private void deleteLocRequest(final String _tn) {
        new Thread(new Runnable() {
            public void run() {
                final boolean response = xsiRequestManager
                        .deleteBroadWorksAnywhereLocServicesRequest(_tn);
                uiHandler.post(new Runnable() {
                    public void run() {
                        if (response) {
                            finish();
                        } else {
                            Toast.makeText(
                                    BroadWorksAnywhereLocActivity.this,
                                    getString(R.string.error)
                                            + getString(R.string.callsettings_alertloc_delete_loc_failure),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onPause() {
        // Stops summary and Done-button updates while the screen is not in front; onResume
        // registers the listener again.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        
        finish();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // On a first press of Back, not a key repeat, the screen saves instead of closing: always
        // in edit mode, and in add mode only once a number is stored. The key is then consumed,
        // and the screen closes only if the save succeeds. An add with no number falls through to
        // the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (!bAddingLoc) {
                addUpdateLocRequest(bAddingLoc, tn);
                handled = true;
            } else {
                SharedPreferences sharedPrefs = getPreferenceScreen()
                        .getSharedPreferences();
                String newtn = new String(sharedPrefs.getString("alertloc_tn",
                        ""));

                if (newtn != null && newtn.length() > 0) {
                    addUpdateLocRequest(bAddingLoc, tn);
                    handled = true;
                }
            }
        }

        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * findPreference returns null for a key whose preference was removed or is not on this screen,
     * and instanceof rejects null, so only the two text fields are handled. For example, typing
     * 1234 as the number while adding sets the summary and enables Done; clearing it disables Done
     * again.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Update summary text
        Preference pref = findPreference(key);
        if (pref instanceof EditTextPreference) {
            EditTextPreference etp = (EditTextPreference) pref;
            if (pref.getKey().equals("alertloc_tn")) {
                pref.setSummary(etp.getText());
                if (bAddingLoc) {
                    if (etp.getText().length() > 0) {
                        btnDone.setEnabled(true);
                    } else {
                        btnDone.setEnabled(false);
                    }
                }
            }
            if (pref.getKey().equals("alertloc_description")) {
                pref.setSummary(etp.getText());
            }
        }

    }
}
