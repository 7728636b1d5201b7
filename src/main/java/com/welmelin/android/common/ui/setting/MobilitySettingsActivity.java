/*
 * Shows and edits the user's mobility service settings, which it reads from and writes to the
 * server through XsiRequestManager. onCreate starts a background fetch. The result is posted to
 * the UI thread, where it replaces mobilityData, records the active flag in CallSettings, and is
 * turned into list rows by showList. Tapping a row opens a dialog chosen by that row's childId.
 * Confirming a changed value starts a thread that changes the shared mobilityData, sends it back
 * to the server and then fetches again, so the list always shows what the server returned.
 * configDialog holds the dialog currently shown, so each button handler can dismiss it.
 */
package com.welmelin.android.common.ui.setting;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.widget.ThemedAlertDialog;
import com.welmelin.android.common.widget.ThemedAlertDialog.Builder;
import com.welmelin.android.common.xsi.BroadWorksMobilityData;
import com.welmelin.android.common.xsi.XsiRequestException;
import com.welmelin.android.common.xsi.XsiRequestManager;

import java.util.ArrayList;

/*
 * This activity implements the Broadworks Mobility service user interface.
 */
public class MobilitySettingsActivity extends ListActivity {
    private final String TAG=Log.getTagClient(MobilitySettingsActivity.class);

    /**
     * Row titles, indexed by the FEATURE_* constants 0 to 7, so the order must match them.
     * showList uses the loop index as each row's childId, and both the adapter and
     * createCheckboxDialog look titles up as featureNames[childId]. For example, childId 3 gives
     * mobility_click_to_dial.
     */
    private static final int featureNames[] = new int[] {
        R.string.mobility_enabled,
        R.string.moblity_mobile_phone,
        R.string.mobility_phones_to_ring,
        R.string.mobility_click_to_dial,
        R.string.mobility_group_paging_calls,
        R.string.mobility_call_controll,
        R.string.mobility_use_diversion_inhibitor,
        R.string.mobility_answer_confirmation
    };

    /**
     * Each create*Dialog method overwrites this field before showing its dialog. A button handler
     * therefore dismisses whichever dialog is stored when it is clicked, which is the one it
     * belongs to, because only one dialog is shown at a time.
     */
    private ThemedAlertDialog configDialog;

    /**
     * The ListActivity's own list view; only its item-click listener is set here.
     */
    private ListView expandableList;

    // XSI request manager
    private XsiRequestManager xsiRequestManager;

    // List adapter
    private ConfigListAdapter configListAdapter = null;

    // Data
    private BroadWorksMobilityData mobilityData = new BroadWorksMobilityData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, because Android rejects window
        // features once content has been added. The spinner turned on here stays visible until the
        // first fetch calls back.
        super.onCreate(savedInstanceState);

        xsiRequestManager = new XsiRequestManager(getApplicationContext());
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.callsettings);
        setProgressBarIndeterminateVisibility(true);
        expandableList = getListView();
        expandableList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The row's childId is used instead of the position because optional rows can be
                // left out. For example, if the phones-to-ring row is hidden, position 2 is the
                // click-to-dial row with childId 3.
                int child = configListAdapter.configArrayList.get(position).childId;
                createConfigDialog(child);
            }
        });
        // The list stays empty until this first fetch succeeds.
        retrieveFeatureRequest();
    }

    @Override
    protected void onResume() {
        Log.detector(TAG, "onResume()#started");
        super.onResume();

        // Both resume and stop notify the application, so it can track whether this screen is in
        // the foreground.
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        app.notifyActivityStateChanged();
        Log.detector(TAG, "onResume()#finished");
    }

    @Override
    protected void onStop() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        app.notifyActivityStateChanged();
        super.onStop();
    }

    /*
     * Uses XSI to retrieve the settings data for this service.
     */
    private void retrieveFeatureRequest() {
        // The network request runs off the UI thread, and only the handling of its result is
        // posted back with runOnUiThread, because that handling touches views and mobilityData.
        new Thread() {
            @Override
            public void run() {
                final BroadWorksMobilityData data = xsiRequestManager.getBroadWorksMobilityServicesRequest();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result is treated as a network failure. A toast is shown and the
                        // current mobilityData and list are left unchanged.
                        if (data != null) {
                            mobilityData = data;

                            // Store whether Mobility is active
                            CallSettings callSettings = CallSettings.getInstance(getApplicationContext());
                            // The active flag is cached in CallSettings so other code can read it
                            // without asking the server.
                            callSettings.setHasMobility(mobilityData.isActive);

                            showList();
                        }
                        else {
                            Toast.makeText(MobilitySettingsActivity.this, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                        }
                        // The spinner is hidden on both success and failure.
                        setProgressBarIndeterminateVisibility(false);
                    }
                });
            }
        }.start();
    }

    /**
     * Shows the list view of the settings
     */
    private void showList() {
        // Create the list elements
        ArrayList<CallSettingsListDataEntry> mobilitySettingsList = new ArrayList<CallSettingsListDataEntry>();
        // The index i is both the featureNames index and the FEATURE_* key given to setEntry.
        // Those keys are final ints set to constant expressions, so they can be used as case
        // labels.
        for (int i=0;i<featureNames.length;i++) {
            CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
            switch (i) {
            case FEATURE_MOBILITY_ENABLED:
                if (mobilityData.isActive) {
                    entry.setEntry(i, getString(R.string.enabled));
                } else {
                    entry.setEntry(i, getString(R.string.disabled));
                }
                mobilitySettingsList.add(entry);
                break;
            case FEATURE_MOBILITY_PHONE_NUMBER:
                // The phone number row is always added, even when the number is null or empty.
                entry.setEntry(i, mobilityData.mobilePhoneNumber);
                mobilitySettingsList.add(entry);
                break;
            case FEATURE_MOBILITY_PHONES_TO_CALL:
                // This row and the others below are optional. Each is added only when the matching
                // UC configuration flag says it should be shown. Skipped indices simply produce no
                // entry.
                if (ClientCommonApplication.getInstance().getUCConfiguration().isBroadworksMobilityPhonesToRingShown()) {
                    String phonesToRingLocalizedValue = localizePhonesToRingString(mobilityData.phonesToRing);
                    entry.setEntry(i, phonesToRingLocalizedValue);
                    mobilitySettingsList.add(entry);
                }
                break;
            case FEATURE_MOBILITY_CLICK_TO_DIAL:
                if (ClientCommonApplication.getInstance().getUCConfiguration().isBroadworksMobilityClickToDialCallsShown()) {
                    if (mobilityData.bAlertClickToDialCalls) {
                        entry.setEntry(i, getString(R.string.enabled));
                    } else {
                        entry.setEntry(i, getString(R.string.disabled));
                    }
                    mobilitySettingsList.add(entry);
                }
                break;
            case FEATURE_MOBILITY_GROUP_PAGING_CALLS:
                if (ClientCommonApplication.getInstance().getUCConfiguration().isBroadworksMobilityGroupPagingCallsShown()) {
                    if (mobilityData.bAlertGroupPagingCalls) {
                        entry.setEntry(i, getString(R.string.enabled));
                    } else {
                        entry.setEntry(i, getString(R.string.disabled));
                    }
                    mobilitySettingsList.add(entry);
                }
                break;
            case FEATURE_MOBILITY_CALL_CONTROLL:
                if (ClientCommonApplication.getInstance().getUCConfiguration().isBroadworksMobilityCallControlShown()) {
                    if (mobilityData.bCallControl) {
                        entry.setEntry(i, getString(R.string.enabled));
                    } else {
                        entry.setEntry(i, getString(R.string.disabled));
                    }
                    mobilitySettingsList.add(entry);
                }
                break;
            case FEATURE_MOBILITY_USE_DIVERSIONINHIBITOR:
                if (ClientCommonApplication.getInstance().getUCConfiguration().isBroadworksMobilityDiversionInhibitorShown()) {
                    if (mobilityData.bUseDiversionInhibitor) {
                        entry.setEntry(i, getString(R.string.enabled));
                    } else {
                        entry.setEntry(i, getString(R.string.disabled));
                    }
                    mobilitySettingsList.add(entry);
                }
                break;
            case FEATURE_MOBILITY_ANSWER_CONFIRMATION:
                if (ClientCommonApplication.getInstance().getUCConfiguration().isBroadworksMobilityAnswerConfirmationShown()) {
                    if (mobilityData.bAnswerConf) {
                        entry.setEntry(i, getString(R.string.enabled));
                    } else {
                        entry.setEntry(i, getString(R.string.disabled));
                    }
                    mobilitySettingsList.add(entry);
                }
                break;
            }
        }

        // Initiate the list adapter
        if ( configListAdapter == null ) {
            configListAdapter = new ConfigListAdapter(this, mobilitySettingsList);
            setListAdapter(configListAdapter);
        } else {
            configListAdapter.configArrayList = mobilitySettingsList;
            configListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Create the correct dialog
     * @param id the child id of the clicked element
     */
    private void createConfigDialog(int id) {
        // The id is a FEATURE_* key, not a list position. An id outside 0 to 7 opens nothing.
        switch (id) {
        case FEATURE_MOBILITY_ENABLED:
            createCheckboxDialog(mobilityData.isActive,FEATURE_MOBILITY_ENABLED);
            break;
        case FEATURE_MOBILITY_PHONE_NUMBER:
            createEditTextDialog(mobilityData.mobilePhoneNumber);
            break;
        case FEATURE_MOBILITY_PHONES_TO_CALL:
            createRadioButtonDialog(mobilityData.phonesToRing);
            break;
        case FEATURE_MOBILITY_CLICK_TO_DIAL:
            createCheckboxDialog(mobilityData.bAlertClickToDialCalls,FEATURE_MOBILITY_CLICK_TO_DIAL);
            break;
        case FEATURE_MOBILITY_GROUP_PAGING_CALLS:
            createCheckboxDialog(mobilityData.bAlertGroupPagingCalls,FEATURE_MOBILITY_GROUP_PAGING_CALLS);
            break;
        case FEATURE_MOBILITY_CALL_CONTROLL:
            createCheckboxDialog(mobilityData.bCallControl,FEATURE_MOBILITY_CALL_CONTROLL);
            break;
        case FEATURE_MOBILITY_USE_DIVERSIONINHIBITOR:
            createCheckboxDialog(mobilityData.bUseDiversionInhibitor,FEATURE_MOBILITY_USE_DIVERSIONINHIBITOR);
            break;
        case FEATURE_MOBILITY_ANSWER_CONFIRMATION:
            createCheckboxDialog(mobilityData.bAnswerConf,FEATURE_MOBILITY_ANSWER_CONFIRMATION);
            break;
        }
    }

    /**
     * Creates a radio button dialog, this is called when the phones to ring setting is clicked.
     * @param phonesToRing the current value of this setting
     */
    private void createRadioButtonDialog(final String phonesToRing) {
        // The raw server value is mapped to one of the three localized labels. Any value other
        // than "Fixed" or "Mobile", including null, is treated as "Both".
        String phonesToRingLocalizedValue = localizePhonesToRingString(phonesToRing);

        Builder builder = new Builder(this);
        final RadioGroup main = new RadioGroup(this);

        RadioButton fixed = new RadioButton(this);
        fixed.setText(R.string.mobility_phones_to_ring_fixed);
        // Each button's id is set to its label's string resource id. getCheckedRadioButtonId can
        // then be passed straight to getString to get the chosen label. Because the current value
        // always maps to one of these three labels, exactly one button starts checked.
        fixed.setId(R.string.mobility_phones_to_ring_fixed);
        main.addView(fixed);
        fixed.setChecked(isSelectedState(R.string.mobility_phones_to_ring_fixed, phonesToRingLocalizedValue));

        RadioButton mobile = new RadioButton(this);
        mobile.setText(R.string.mobility_phones_to_ring_mobile);
        mobile.setId(R.string.mobility_phones_to_ring_mobile);
        mobile.setChecked(isSelectedState(R.string.mobility_phones_to_ring_mobile, phonesToRingLocalizedValue));
        main.addView(mobile);

        RadioButton both = new RadioButton(this);
        both.setText(R.string.mobility_phones_to_ring_both);
        both.setId(R.string.mobility_phones_to_ring_both);
        both.setChecked(isSelectedState(R.string.mobility_phones_to_ring_both, phonesToRingLocalizedValue));
        main.addView(both);

        builder.setContentView(main);
        builder.setTitle(R.string.mobility_phones_to_ring);
        builder.setPositiveButton(R.string.ok,new OnClickListener() {
            @Override
            public void onClick(View arg1) {
                // The chosen localized label is compared, ignoring case, with the raw value passed
                // into the dialog. Only a difference starts the update thread.
                final String newPhoneToRing = getString(main.getCheckedRadioButtonId());
                if (!phonesToRing.equalsIgnoreCase(newPhoneToRing)) {
                    new Thread() {
                        @Override
                        public void run() {
                            // The localized label is turned back into the value the server
                            // expects: "Fixed", "Mobile", or "Both" for anything else.
                            if (newPhoneToRing.equals(getString(R.string.mobility_phones_to_ring_fixed))) {
                                mobilityData.phonesToRing = "Fixed";
                            } else if (newPhoneToRing.equals(getString(R.string.mobility_phones_to_ring_mobile))) {
                                mobilityData.phonesToRing = "Mobile";
                            } else {
                                mobilityData.phonesToRing = "Both";
                            }
                            // A failed PUT is reported with a toast that can be shown from this
                            // worker thread. The refetch still runs, so the list shows the
                            // server's state either way.
                            try {
                                xsiRequestManager.putBroadWorksMobilityServicesRequest(mobilityData);
                            } catch (XsiRequestException e) {
                                BackgroundToast.show(MobilitySettingsActivity.this, getString(R.string.error) + e.getMessage());
                            }
                            retrieveFeatureRequest();
                        }
                    }.start();
                }

                // The dialog closes at once, without waiting for the background request.
                configDialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel,new OnClickListener() {
            @Override
            public void onClick(View v) {
                configDialog.dismiss();
            }
        });
        configDialog = builder.build();
        configDialog.show();
    }

    /**
     * Used both for the list row text and to preselect the radio button, so both show the same
     * label for a given server value.
     */
    private String localizePhonesToRingString(String phonesToRing) {
        String phonesToRingLocalizedValue;
        if ("Fixed".equals(phonesToRing)) {
            phonesToRingLocalizedValue = getString(R.string.mobility_phones_to_ring_fixed);
        } else if ("Mobile".equals(phonesToRing)) {
            phonesToRingLocalizedValue = getString(R.string.mobility_phones_to_ring_mobile);
        } else {
            phonesToRingLocalizedValue = getString(R.string.mobility_phones_to_ring_both);
        }
        return phonesToRingLocalizedValue;
    }

    private boolean isSelectedState(int strId, String phonesToRingLocalizedValue) {
        // Comparing with trim and without case keeps the match from failing on surrounding spaces
        // or a change in case.
        return phonesToRingLocalizedValue.trim().equalsIgnoreCase(getString(strId));
    }

    /**
     * Creates a dialog with a editText box, this is called when the mobile phone number countainer is clicked
     * @param mobilePhoneNumber the current value
     */
    private void createEditTextDialog(final String mobilePhoneNumber) {
        Builder builder = new Builder(this);
        final EditText number = new EditText(this);
        number.setText(mobilePhoneNumber);
        // A phone input type brings up a dial-pad style keyboard for the number.
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        builder.setContentView(number);
        builder.setTitle(R.string.moblity_mobile_phone);
        builder.setPositiveButton(R.string.ok,new OnClickListener() {
            @Override
            public void onClick(View arg1) {
                final String phone = number.getText().toString();
                // An empty entry, or one equal to the current number ignoring case, sends nothing.
                // The dialog still closes below.
                if (!TextUtils.isEmpty(phone) && !phone.equalsIgnoreCase(mobilePhoneNumber)) {
                    new Thread() {
                        @Override
                        public void run() {
                            // With duplicate prevention on, the new number is checked first
                            // against the Anywhere locations and then against the
                            // simultaneous-ring items. The first match shows the warning dialog on
                            // the UI thread and returns without saving. That dialog then decides
                            // whether to move the number.
                            if (ClientCommonApplication.getInstance().getUCConfiguration().isPreventDuplicationEnabled()) {
                                BroadWorksAnywhereData anywhereResult = xsiRequestManager.getBroadWorksAnywhereServicesRequest();
                                SimRingData simRingingResult = xsiRequestManager.getSimRingServicesRequest();
                                for (BroadWorksAnywhereLocData anywhereLoc : anywhereResult.bwAnywherelocs) {
                                    if (phone.equals(anywhereLoc.tn)) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                createDuplicateWarningDialog(phone);
                                            }
                                        });
                                        return;
                                    }
                                }
                                for (SimRingItemData simRingItem : simRingingResult.simRingItems) {
                                    if (phone.equals(simRingItem.address)) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                createDuplicateWarningDialog(phone);
                                            }
                                        });
                                        return;
                                    }
                                }
                            }

                            // No duplicate was found, or the check is off, so the number is stored
                            // in the shared data and sent.
                            mobilityData.mobilePhoneNumber = phone;
                            try {
                                xsiRequestManager.putBroadWorksMobilityServicesRequest(mobilityData);
                            } catch (XsiRequestException e) {
                                BackgroundToast.show(MobilitySettingsActivity.this, getString(R.string.error) + e.getMessage());
                            }
                            retrieveFeatureRequest();
                        }
                    }.start();
                }
                configDialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel,new OnClickListener() {
            @Override
            public void onClick(View v) {
                configDialog.dismiss();
            }
        });
        configDialog = builder.build();
        configDialog.show();
    }

    /**
     * Asks whether to move a number that is already used elsewhere. Confirming removes it from
     * simultaneous ring and from Anywhere and then saves it as the mobility number. Cancelling
     * returns to the number dialog.
     */
    private void createDuplicateWarningDialog(final String phone) {
        // Create warning dialog
        Builder builder = new Builder(this);

        TextView view = new TextView(this);
        // A hidden, empty TextView is set as the content view, so only the title and message are
        // visible.
        view.setVisibility(View.GONE);
        builder.setContentView(view);
        builder.setTitle(R.string.xsi_duplicate_title);
        // The warning text is formatted with the mobility_enabled label as its argument.
        builder.setMessage(String.format(getString(R.string.xsi_duplicate_warning), getString(R.string.mobility_enabled)));

        // Confirm
        builder.setPositiveButton(R.string.ok,new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                new Thread() {
                    @Override
                    public void run() {
                        // The number is set before the requests so the mobility PUT below carries
                        // it.
                        mobilityData.mobilePhoneNumber = phone;
                        SimRingData simRingData = xsiRequestManager.getSimRingServicesRequest();
                        // Only the first matching item is removed, and the loop breaks at once.
                        // Removing from a list while a for-each loop walks it would throw
                        // ConcurrentModificationException on the next step. If that removal
                        // empties the list, simultaneous ring is disabled: for example, a single
                        // item equal to the number leaves size 0, so bEnabled becomes false.
                        for (SimRingItemData simRingItem : simRingData.simRingItems) {
                            if (phone.equals(simRingItem.address)) {
                                simRingData.simRingItems.remove(simRingItem);
                                if (simRingData.simRingItems.size() == 0) {
                                    simRingData.bEnabled = false;
                                }
                                break;
                            }
                        }

                        try {
                            // The calls run in this order: delete the Anywhere location, save
                            // simultaneous ring, save mobility. An exception in one skips the ones
                            // after it, shows a toast, and the refetch still runs.
                            xsiRequestManager.deleteBroadWorksAnywhereLocServicesRequest(phone);
                            xsiRequestManager.putSimRingServicesRequest(simRingData);
                            xsiRequestManager.putBroadWorksMobilityServicesRequest(mobilityData);
                        } catch (XsiRequestException e) {
                            BackgroundToast.show(MobilitySettingsActivity.this, getString(R.string.error) + e.getMessage());
                        }

                        retrieveFeatureRequest();
                    }
                }.start();

                configDialog.dismiss();
            }
        });

        // Cancel
        builder.setNegativeButton(R.string.cancel,new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                configDialog.dismiss();
                // Reopens the number dialog with mobilityData's stored number. Nothing was changed
                // on this path, so that is the old number.
                createConfigDialog(FEATURE_MOBILITY_PHONE_NUMBER);
            }
        });

        // Show dialog
        builder.setCancelable(true);
        configDialog = builder.build();
        configDialog.show();
    }

    /**
     * Creates a dialog with a check box, this is called when a checkbox setting is clicked
     * @param featureEnabled the current status of this setting
     * @param feature the clicked feature key
     */
    private void createCheckboxDialog(final boolean featureEnabled,final int feature) {
        Builder builder = new Builder(this);

        final CheckBox enabled = new CheckBox(this);
        // The box starts at the current value, so an unchanged click on OK sends no request.
        enabled.setChecked(featureEnabled);
        enabled.setText(R.string.enable_question);
        builder.setContentView(enabled);
        // feature is a FEATURE_* key, so it indexes featureNames directly for the title.
        builder.setTitle(featureNames[feature]);
        builder.setPositiveButton(R.string.ok,new OnClickListener() {
            @Override
            public void onClick(View v) {
                final boolean isEnabled = enabled.isChecked();
                // Only an actual change starts a background update.
                if (isEnabled != featureEnabled) {
                    new Thread() {
                        @Override
                        public void run() {
                            // The shared mobilityData is changed in place, then the whole object
                            // is sent in one PUT.
                            updateMobilityData(isEnabled, feature);
                            try {
                                xsiRequestManager.putBroadWorksMobilityServicesRequest(mobilityData);
                                // Store the new state of the service
                                CallSettings callSettings = CallSettings.getInstance(getApplicationContext());
                                // The CallSettings flag is updated only when the PUT does not
                                // throw.
                                callSettings.setHasMobility(isEnabled);
                            } catch (XsiRequestException e) {
                                BackgroundToast.show(MobilitySettingsActivity.this, getString(R.string.error) + e.getMessage());
                            }
                            retrieveFeatureRequest();
                        }
                    }.start();
                }
                configDialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel,new OnClickListener() {
            @Override
            public void onClick(View v) {
                configDialog.dismiss();
            }
        });
        configDialog = builder.build();
        configDialog.show();
    }

    /**
     * Copies a checkbox value into the field that matches the key. The phone number and
     * phones-to-ring keys, and any unknown key, leave mobilityData unchanged.
     */
    private void updateMobilityData(final boolean isEnabled, final int feature) {
        switch (feature) {
            case FEATURE_MOBILITY_ENABLED:
                mobilityData.isActive = isEnabled;
                break;
            case FEATURE_MOBILITY_CLICK_TO_DIAL:
                mobilityData.bAlertClickToDialCalls = isEnabled;
                break;
            case FEATURE_MOBILITY_GROUP_PAGING_CALLS:
                mobilityData.bAlertGroupPagingCalls = isEnabled;
                break;
            case FEATURE_MOBILITY_CALL_CONTROLL:
                mobilityData.bCallControl = isEnabled;
                break;
            case FEATURE_MOBILITY_USE_DIVERSIONINHIBITOR:
                mobilityData.bUseDiversionInhibitor = isEnabled;
                break;
            case FEATURE_MOBILITY_ANSWER_CONFIRMATION:
                mobilityData.bAnswerConf = isEnabled;
                break;
        }
    }

    /**
     * A class representing an entry in the list
     */
    class CallSettingsListDataEntry {
        /**
         * Display text for the row's value column; it may be null when the server sent no phone
         * number.
         */
        public String data = null;
        /**
         * The FEATURE_* key of this row. It selects the title through featureNames and the dialog
         * on click.
         */
        public int childId = 0;

        void setEntry(int aChildId, String aData) {
            childId = aChildId;
            data = aData;
        }
    }

    // Key constants
    final int FEATURE_MOBILITY_ENABLED                              = 0;
    /**
     * These key constants are also the indices into featureNames, so their values must stay 0 to 7
     * in the same order as that array.
     */
    final int FEATURE_MOBILITY_PHONE_NUMBER                         = 1;
    final int FEATURE_MOBILITY_PHONES_TO_CALL                       = 2;
    final int FEATURE_MOBILITY_CLICK_TO_DIAL                        = 3;
    final int FEATURE_MOBILITY_GROUP_PAGING_CALLS                   = 4;
    final int FEATURE_MOBILITY_CALL_CONTROLL                        = 5;
    final int FEATURE_MOBILITY_USE_DIVERSIONINHIBITOR               = 6;
    final int FEATURE_MOBILITY_ANSWER_CONFIRMATION                  = 7;

    /**
     * The list adapter used in the list view
     */
    public static class ConfigListAdapter extends BaseAdapter {
        /**
         * Replaced directly by showList on each refresh, followed by notifyDataSetChanged.
         */
        private ArrayList<CallSettingsListDataEntry> configArrayList;

        private LayoutInflater mInflater;
        private Context mContext;

        public ConfigListAdapter(Context context, ArrayList<CallSettingsListDataEntry> results) {
            mContext = context;
            configArrayList = results;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return configArrayList.size();
        }

        public Object getItem(int position) {
            return configArrayList.get(position);
        }

        public long getItemId(int position) {
            // Returns the feature key, not the position, so ids stay stable when optional rows are
            // hidden.
            return configArrayList.get(position).childId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled row views keep their ViewHolder in the tag, so findViewById runs only when
            // a new row is inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.configuration_entry, null);
                holder = new ViewHolder();
                holder.txtLabel1 = (TextView) convertView.findViewById(R.id.label);
                holder.txtLabel2 = (TextView) convertView.findViewById(R.id.label2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            int childId = configArrayList.get(position).childId;
            // The title comes from featureNames by childId, while the second label shows the
            // entry's value text.
            holder.txtLabel1.setText(mContext.getString(featureNames[childId]));
            holder.txtLabel2.setText(configArrayList.get(position).data);
            return convertView;
        }

        static class ViewHolder {
            TextView txtLabel1;
            TextView txtLabel2;
        }
    }
}
