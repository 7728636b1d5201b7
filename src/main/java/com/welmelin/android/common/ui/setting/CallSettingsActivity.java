/*
 * Shows call features as list rows built from configuration flags, local CallSettings preferences
 * and server data, and opens a dialog or another screen when a row is tapped. onCreate draws the
 * list from an empty CallSettingsData, then a worker thread asks the server which features it
 * supports. That answer is posted through uiHandler, redraws the list and starts one fetch per
 * supported feature, and each fetch redraws again when it returns. The FEATURE_ index stored in
 * each row's childId selects both the label in featureNames and the command in featureSetCommands.
 * Dialog edits go either to local preferences or to the server, which is then read back before the
 * list is redrawn.
 */
package com.welmelin.android.common.ui.setting;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.util.NativeCallUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;
import com.welmelin.android.common.xsi.XsiRequestException;
import com.welmelin.android.common.xsi.XsiRequestManager;

import java.util.ArrayList;

/**
 * Controller for the Call Settings activity, which lists possible call
 * settings.
 *
 */
public class CallSettingsActivity extends ListActivity {

    /** Log tag. */
    private final String TAG = Log.getTagClient(CallSettingsActivity.class);

    /** The ID of the configuration dialog*/
    static final int DIALOG_CONFIG_ID = 0;
    /** The text shown in the configuration dialog (instead of the value). */
    private EditText mConfigDialogEdit;
    /** The list of entries of features and their values. */
    private ConfigListAdapter cla;
    /** The configuration dialog. */
    private ThemedAlertDialog configDialog;

    /** The local data values and types. */
    private CallSettingsData callSettingsData;

    /** Used to post events from the network threads. */
    private Handler uiHandler;

    /** The entry widgets */
    private ListView expandableList;

    /*
     * This list is made of items to be presented of the screen.
     * Ordering starts from 0 and shall correspond to featureSetCommands
     */
    final int FEATURE_DND = 0;
    /**
     * A row's childId holds one of these indices; the adapter uses it to pick the row label and
     * the click handler uses it to decide what to open.
     */
    final int FEATURE_CALLFWDALWAYS = 1;
    final int FEATURE_CALLFWDNOANSWER = 2;
    final int FEATURE_CALLFWDBUSY = 3;
    final int FEATURE_CALLFWDNOTREACHABLE = 4;
    /**
     * The only row that shows the server's stored data instead of an Enabled label; saving its
     * command 205 also updates the remote office flag in CallSettings.
     */
    final int FEATURE_REMOTEOFFICE = 5;
    final int FEATURE_CALLINGIDBLOCKING = 6;
    final int FEATURE_BROADWORKSANYWHERE = 7;
    final int FEATURE_BROADWORKSMOBILITY_SETTINGS = 8;
    /**
     * This row's state is the locally stored outgoing call option, so it can be shown without any
     * server data.
     */
    final int FEATURE_BROADWORKSMOBILITY = 9;
    final int FEATURE_SIMRINGPERSONAL = 10;
    /**
     * Kept in local CallSettings only; its dialog writes straight to preferences and never calls
     * the server.
     */
    final int FEATURE_OWNPHONENUMBER = 11;
    final int FEATURE_VOICE_MANAGE = 12;
    final int FEATURE_THIRD_PARTY_VOICE_MESSAGE_SUPPORT = 13;

    /** The feature names used in the UI. */
    private static final int[] featureNames =
    {
            R.string.callsettings_dnd,
            R.string.callsettings_call_forward_always,
            R.string.callsettings_call_forward_no_answer,
            R.string.callsettings_call_forward_busy,
            R.string.callsettings_call_forward_unreachable,
            R.string.callsettings_remote_office,
            R.string.callsettings_hide_number,
            R.string.callsettings_broadworks_anywhere,
            R.string.mobility_enabled,
            R.string.callsettings_broadworks_mobility,
            R.string.callsettings_sim_ringing,
            R.string.callsettings_own_phone_number,
            R.string.callsettings_voice_managment,
            R.string.callsettings_support_third_party_voice_mail
    };

    /** The XSI feature command values, corresponding to the above names. */
    private final int[] featureSetCommands =
    {
            200,
            201,
            202,
            203,
            204,
            205,
            206,
            207,
            208,
            208,
            211,
            212,
            214,
            215
    };

    /**
     * Index of the feature whose dialog was opened last. It is set by showConfigDialog and read
     * when OK is pressed, including on the save thread, rather than being captured when the dialog
     * is built.
     */
    private int feature = 0;

    /**
     * Interface to the XSI libraries, to make XSI query and updates.
     */
    private XsiRequestManager xsiRequestManager;

    /**
     * Shows the list of available settings.
     */
    private void showList() {
        // Read only for the outgoing call option, which decides the label of the default call type
        // row.
        CallSettings prefs = CallSettings.getInstance(getApplication());
        // Built fresh on every call and handed to the adapter whole, so a row whose feature is no
        // longer accepted simply drops out.
        ArrayList <CallSettingsListDataEntry> entries = new ArrayList <CallSettingsListDataEntry>();

        // Each feature is shown only if the configuration allows it and, for server-backed
        // features, the server supports it. Indices with no case here, such as 13, never
        // produce a row.
        for (int i = 0; i < featureNames.length; i++) {
            // A new entry for each index; it reaches the list only if its case accepts the
            // feature, so rejected entries are discarded.
            CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
            switch (i) {
            case FEATURE_DND:
                /* Only show if it is supported also by XSI. */
                if (ClientCommonApplication.getInstance().getUCConfiguration().isDoNotDisturbShown()) {
                    // The helper adds the row only if the server lists the command, labelling it
                    // from the stored enabled flag.
                    addFeatureIfSupportedAndEnabled(i, entry, entries);
                }
                break;
            case FEATURE_CALLFWDALWAYS:
                /* Only show if it is supported also by XSI. */
                if (ClientCommonApplication.getInstance().getUCConfiguration().isCallForwardingAlwaysShown()) {
                    addFeatureIfSupportedAndEnabled(i, entry, entries);
                }
                break;
            case FEATURE_CALLFWDNOANSWER:
                /* Only show if it is supported also by XSI. */
                if (ClientCommonApplication.getInstance().getUCConfiguration().isCallForwardingNoAnswerShown()) {
                    addFeatureIfSupportedAndEnabled(i, entry, entries);
                }
                break;
            case FEATURE_CALLFWDBUSY:
                /* Only show if it is supported also by XSI. */
                if (ClientCommonApplication.getInstance().getUCConfiguration().isCallForwardingBusyShown()) {
                    addFeatureIfSupportedAndEnabled(i, entry, entries);
                }
                break;
            case FEATURE_CALLFWDNOTREACHABLE:
                /* Only show if it is supported also by XSI. */
                if (ClientCommonApplication.getInstance().getUCConfiguration().isCallForwardingNotReachableShown()) {
                    addFeatureIfSupportedAndEnabled(i, entry, entries);
                }
                break;
            case FEATURE_REMOTEOFFICE:
                if (ClientCommonApplication.getInstance().getUCConfiguration().isRemoteOfficeShown()) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[i])) {
                        if (callSettingsData.isFeatureEnabled(featureSetCommands[i])) {
                            // When enabled, the second line is the data string fetched for command
                            // 205 itself, not a generic Enabled label.
                            entry.setEntry(i, callSettingsData.getFeatureData(featureSetCommands[i]));
                        } else {
                            entry.setEntry(i, getString(R.string.disabled));
                        }
                        entries.add(entry);
                    }
                }
                break;
            case FEATURE_CALLINGIDBLOCKING:
                /* Only show if it is supported also by XSI. */
                if (ClientCommonApplication.getInstance().getUCConfiguration().isCallingLineIdDeliveryBlockingShown()) {
                    addFeatureIfSupportedAndEnabled(i, entry, entries);
                }
                break;
            case FEATURE_BROADWORKSANYWHERE:
                if (ClientCommonApplication.getInstance().getUCConfiguration().isBroadworksAnywhereShown()) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[i])) {
                        // Rows that open their own screen carry a fixed hint as their second line
                        // instead of a status.
                        entry.setEntry(i,getString(R.string.callsettings_configure_broadworks_anywhere));
                        entries.add(entry);
                    }
                }
                break;
            case FEATURE_BROADWORKSMOBILITY_SETTINGS:
                if (ClientCommonApplication.getInstance().getUCConfiguration().isBroadworksMobilityShown()) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[i])) {
                        entry.setEntry(i,getString(R.string.pre_mobility_settings));
                        entries.add(entry);
                    }
                }
                break;
            case FEATURE_SIMRINGPERSONAL:
                if (ClientCommonApplication.getInstance().getUCConfiguration().isSimultaneousRingPersonalShown()) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[i])) {
                        entry.setEntry(i, getString(R.string.callsettings_sim_ringing_config));
                        entries.add(entry);
                    }
                }
                break;
            case FEATURE_BROADWORKSMOBILITY:
                // The value comes from local preferences, so this row needs no server support
                // check, only the configuration flag.
                if (ClientCommonApplication.getInstance().getUCConfiguration().isDefaultCallTypeShown()) {
                    // Option codes: 0 call-through, 1 call-back, 2 mobile, 3 VoIP, 4 ask. Any
                    // other stored value is shown as ask, the same fallback the dialog uses when
                    // it preselects a button.
                    switch (prefs.getOutgoingCallOption()) {
                    case 0:
                        entry.setEntry(i, getString(R.string.callsettings_broadworks_mobility_callthrough));
                        entries.add(entry);
                        break;
                    case 1:
                        entry.setEntry(i, getString(R.string.callsettings_broadworks_mobility_callback));
                        entries.add(entry);
                        break;
                    case 2:
                        entry.setEntry(i, getString(R.string.callsettings_broadworks_mobility_mobile));
                        entries.add(entry);
                        break;
                    case 3:
                        entry.setEntry(i, getString(R.string.callsettings_broadworks_mobility_voip));
                        entries.add(entry);
                        break;
                    case 4:
                        entry.setEntry(i, getString(R.string.callsettings_broadworks_mobility_ask));
                        entries.add(entry);
                        break;
                    default:
                        entry.setEntry(i, getString(R.string.callsettings_broadworks_mobility_ask));
                        entries.add(entry);
                    }
                }
                break;
            case FEATURE_OWNPHONENUMBER:
                // Shown under the same mobility flag as the mobility settings row; the value is
                // read from local CallSettings.
                if (ClientCommonApplication.getInstance().getUCConfiguration().isBroadworksMobilityShown()) {
                    String ownPhoneNumber = CallSettings.getInstance(this).getOwnPhoneNumber(this);
                    entry.setEntry(i, ownPhoneNumber);
                    entries.add(entry);
                }
                break;
            case FEATURE_VOICE_MANAGE:
                // No configuration flag here: the row appears whenever the server lists command
                // 214.
                if (callSettingsData.isFeatureSupported(featureSetCommands[i])) {
                    entry.setEntry(i, getString(R.string.callsettings_voice_managment));
                    entries.add(entry);
                }
                break;
            }
        }

        // The first call creates and attaches the adapter; later calls swap in the new list and
        // notify the ListView, so one adapter serves the whole activity.
        if (null == cla) {
            cla = new ConfigListAdapter(this, entries);
            setListAdapter(cla);
        } else {
            cla.configArrayList = entries;
            cla.notifyDataSetChanged();
        }
    }

    /**
     * Shared rule for the plain on/off features: add a row only when the server lists the
     * feature's command, with Enabled or Disabled taken from the stored flag. The entry is filled
     * in place and appended here, so the caller must not add it again.
     */
    private void addFeatureIfSupportedAndEnabled(int i, CallSettingsListDataEntry entry,
            ArrayList<CallSettingsListDataEntry> entries) {
        if (callSettingsData.isFeatureSupported(featureSetCommands[i])) {
            if (callSettingsData.isFeatureEnabled(featureSetCommands[i])) {
                entry.setEntry(i, getString(R.string.enabled));
            } else {
                entry.setEntry(i, getString(R.string.disabled));
            }
            entries.add(entry);
        }
    }

    /**
     * Gets the information from XSI on which features are currently supported.
     */
    private void retrieveSupportedFeatureRequest() {
        // The XSI call blocks, so it runs on a plain thread; the result is posted to uiHandler
        // because views may only be changed on the UI thread, and callSettingsData is updated
        // there as well.
        new Thread(new Runnable() {
            /**
             * Queries the XSI library, and makes a UI update based on the result.
             */
            public void run() {
                final CallSettingsData result = xsiRequestManager.getCallSettingsSupportedServicesRequest();
                uiHandler.post(new Runnable() {
                    public void run() {
                        // On failure the data created in onCreate is kept, and the redraw and
                        // per-feature fetches below still run against it.
                        if (result == null) {
                            Toast.makeText(CallSettingsActivity.this,
                                    getString(R.string.networkerror),
                                    Toast.LENGTH_SHORT).show();
                            findViewById(R.id.error_message).setVisibility(View.VISIBLE);
                        } else {
                            callSettingsData = result;
                            findViewById(R.id.error_message).setVisibility(View.GONE);
                        }

                        // Order matters: the list is redrawn from the support data first, then the
                        // per-feature fetches start. The spinner stops once they are started, not
                        // when they finish.
                        showList();
                        retrieveAllConfig();
                        setProgressBarIndeterminateVisibility(false);
                    }
                });
            }
        }).start();
    }

    /**
     * Queries the XSI library for the enabled status and data for one feature.
     *
     * @param type One of the feature command values, to identify the feature
     *        to query for data.
     */
    private void retrieveConfigRequest(final int type) {
        // Zero or negative values return at once without a request.
        if (type > 0) {
            new Thread(new Runnable() {
                public void run() {
                    // Fetches a single feature; only that feature's enabled flag and data are
                    // copied into the shared callSettingsData, so the support flags from the
                    // earlier request stay in place.
                    final CallSettingsData result = xsiRequestManager.getCallSettingsServicesRequest(type);
                    uiHandler.post(new Runnable() {
                        public void run() {
                            if (result != null) {
                                callSettingsData.setFeatureEnabled(type, result.isFeatureEnabled(type));
                                callSettingsData.setFeatureData(type, result.getFeatureData(type));
                                findViewById(R.id.error_message).setVisibility(View.GONE);
                                showList();
                            } else {
                                // A failed fetch keeps the old values and shows the error banner,
                                // which a later successful fetch for any feature hides again.
                                Toast.makeText(CallSettingsActivity.this,
                                        getString(R.string.networkerror),
                                        Toast.LENGTH_SHORT).show();
                                findViewById(R.id.error_message).setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Queries the XSI library for the enabled status and data of each
     * supported feature.
     */
    private void retrieveAllConfig() {
        // Starts up to seven independent fetches for commands 200 to 206, one thread each; they
        // can finish in any order and each redraws the list on its own. Commands from 207 on are
        // not fetched because their rows show fixed text or local values.
        if (callSettingsData.isFeatureSupported(201)) {
            retrieveConfigRequest(201);
        }

        if (callSettingsData.isFeatureSupported(200)) {
            retrieveConfigRequest(200);
        }

        if (callSettingsData.isFeatureSupported(202)) {
            retrieveConfigRequest(202);
        }

        if (callSettingsData.isFeatureSupported(203)) {
            retrieveConfigRequest(203);
        }

        if (callSettingsData.isFeatureSupported(204)) {
            retrieveConfigRequest(204);
        }

        if (callSettingsData.isFeatureSupported(205)) {
            retrieveConfigRequest(205);
        }

        if (callSettingsData.isFeatureSupported(206)) {
            retrieveConfigRequest(206);
        }

    }

    /** {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // TODO do we need a progress bar here?
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // requestWindowFeature must run before setContentView, which is why the progress feature
        // is requested above; the spinner shown here is stopped when the support request returns.
        setContentView(R.layout.callsettings);
        setProgressBarIndeterminateVisibility(true);

        // Created on the UI thread, so the runnables posted to it run on the main looper.
        uiHandler = new Handler();
        // Starts empty so the first showList call has an object to query before the server
        // answers.
        callSettingsData = new CallSettingsData();
        xsiRequestManager = new XsiRequestManager(getApplicationContext());

        expandableList = getListView();

        expandableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> a, View v, int position, long l) {
                // Rows are filtered, so a list position is not a feature index; the entry's
                // childId is. For example, with only DND and remote office shown, position 1 holds
                // childId 5.
                int childPos = cla.configArrayList.get(position).childId;

                // Features with their own screens open an activity, the rest open the dialog;
                // server support is checked again at click time before anything opens.
                if (FEATURE_BROADWORKSANYWHERE == childPos) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                        Intent i = new Intent(CallSettingsActivity.this, BroadWorksAnywhereActivity.class);
                        startActivity(i);
                    }
                } else if (FEATURE_BROADWORKSMOBILITY_SETTINGS == childPos) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                        Intent i = new Intent(CallSettingsActivity.this, MobilitySettingsActivity.class);
                        startActivity(i);
                    }
                } else if (FEATURE_BROADWORKSMOBILITY == childPos
                        && ClientCommonApplication.getInstance().getUCConfiguration().isDefaultCallTypeShown()) {
                    // The default call type needs no server support, only the same flag that made
                    // its row visible.
                    showConfigDialog(childPos, null);
                } else if (FEATURE_SIMRINGPERSONAL == childPos) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                        Intent i = new Intent(CallSettingsActivity.this, SimRingActivity.class);
                        startActivity(i);
                    }
                } else if (FEATURE_OWNPHONENUMBER == childPos) {
                    // Opens the dialog without a support check, as the value lives in local
                    // preferences.
                    showConfigDialog(childPos, null);
                } else if (FEATURE_VOICE_MANAGE == childPos) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                        Intent i = new Intent(CallSettingsActivity.this, VoiceManageActivity.class);
                        startActivity(i);
                    }
                } else if (FEATURE_THIRD_PARTY_VOICE_MESSAGE_SUPPORT == childPos ) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                    }
                } else {
                    // What remains here are features 0 to 6, the on/off and forwarding features
                    // that use the dialog's check box and text field.
                    if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                        showConfigDialog(childPos, null);
                    }
                }
            }

        });

        // Drawn first from the empty data so the list exists, then refreshed when the support
        // request returns.
        showList();
        retrieveSupportedFeatureRequest();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        Log.detector(TAG, "onResume()#started");
        super.onResume();
        // The application is notified in both onResume and onStop, around the period this screen
        // is visible.
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        Log.detector(TAG, "onResume()#finished");
    }

    /**
     * Shows the configuration dialog, with a configuration entry text box.
     */
    private void showConfigDialog(int pos, String initText) {
        // Stored in the field because the OK handler reads feature later, not pos.
        feature = pos;

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout content = (LinearLayout) li.inflate(R.layout.configuration_dialog, null);
        builder.setContentView(content);
        // featureNames[pos] gives the title, so pos must be a valid FEATURE_ index.
        builder.setTitle(getString(featureNames[pos]));
        builder.setCancelable(true);
        // Final locals so the OK handler and the save thread can still read them after this method
        // returns.
        final CheckBox chkboxEnable = (CheckBox) content.findViewById(R.id.configchkboxenable);
        final RadioGroup mobility = (RadioGroup) content
                .findViewById(R.id.mobility_settings);

        // OK takes one of three paths: own phone number and default call type write local
        // preferences and redraw at once, and every other feature is saved to the server on a
        // worker thread. In every path the dialog is dismissed at once, before any server save
        // finishes.
        builder.setPositiveButton(R.string.ok, new View.OnClickListener() {
            public void onClick(View v) {
                if (feature == FEATURE_OWNPHONENUMBER) {
                    // Saves the text exactly as typed; no format check is made here.
                    CallSettings.getInstance(CallSettingsActivity.this).setOwnPhoneNumber(mConfigDialogEdit.getText().toString());
                    showList();
                } else if (feature == FEATURE_BROADWORKSMOBILITY) {
                    CallSettings prefs = CallSettings.getInstance(getApplication());
                    // Maps the checked button back to the codes read by showList: mobile 2,
                    // call-back 1, VoIP 3, call-through 0, ask 4. With nothing checked the id is
                    // -1, which falls to the last branch and stores 4.
                    final int checkedRadioButtonId = mobility.getCheckedRadioButtonId();
                    if (checkedRadioButtonId  == R.id.mobility_mobile) {
                        prefs.setOutgoingCallOption(2);
                    } else if (checkedRadioButtonId == R.id.mobility_callback) {
                        prefs.setOutgoingCallOption(1);
                    } else if (checkedRadioButtonId == R.id.mobility_voip) {
                        prefs.setOutgoingCallOption(3);
                    } else if (checkedRadioButtonId == R.id.mobility_callthrough) {
                        prefs.setOutgoingCallOption(0);
                    } else if (checkedRadioButtonId == R.id.mobility_ask) {
                        prefs.setOutgoingCallOption(4);
                    } else {
                        prefs.setOutgoingCallOption(4);
                    }
                    showList();
                } else {
                    // The put and the follow-up get both block on network I/O, so they run off the
                    // UI thread.
                    new Thread(new Runnable() {
                        public void run() {
                        try {
                            // Sends the check box state as the enabled flag and the text field as
                            // the data, even for DND and caller ID blocking, whose field is hidden
                            // and emptied.
                            xsiRequestManager.putCallSettingsServicesRequest(
                                    featureSetCommands[feature],
                                    chkboxEnable.isChecked(),
                                    mConfigDialogEdit.getText().toString());
                        } catch (XsiRequestException xsiRequestException) {
                            // A rejected save shows the message from this worker thread through
                            // BackgroundToast and skips the read-back, so the list keeps its old
                            // values.
                            BackgroundToast.show(CallSettingsActivity.this,
                                    getString(R.string.error) + xsiRequestException.getMessage());
                            return;
                        }

                        // Reads the feature back after saving, so the list shows what the server
                        // now holds rather than what was typed.
                        final CallSettingsData result = xsiRequestManager.getCallSettingsServicesRequest(featureSetCommands[feature]);
                        uiHandler.post(new Runnable() {
                            public void run() {
                            if(result != null ){
                                callSettingsData.setFeatureEnabled(featureSetCommands[feature], result.isFeatureEnabled(featureSetCommands[feature]));
                                callSettingsData.setFeatureData(featureSetCommands[feature], result.getFeatureData(featureSetCommands[feature]));
                                findViewById(R.id.error_message).setVisibility(View.GONE);

                                // Remote office, command 205, also copies its new enabled state
                                // into local CallSettings.
                                if (205 == featureSetCommands[feature]) {
                                    CallSettings.getInstance(getApplicationContext()).setHasRemoteOffice(result.isFeatureEnabled(featureSetCommands[feature]));
                                }
                                showList();
                            } else {
                                Toast.makeText(CallSettingsActivity.this, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                                findViewById(R.id.error_message).setVisibility(View.VISIBLE);
                            }

                            }
                        });
                        }
                    }).start();
                }
                configDialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            public void onClick(View v) {
                configDialog.dismiss();
            }
        });

        // The edit box has to be looked up after build(); mConfigDialogEdit then points at this
        // dialog's field until the next dialog replaces it.
        configDialog = builder.build();
        mConfigDialogEdit = (EditText) configDialog.findViewById(R.id.configdialogedit);
        CallSettings prefs = CallSettings.getInstance(getApplication());
        UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
        // Starts from the stored enabled flag; it is still set for features where the check box is
        // hidden below.
        chkboxEnable.setChecked(callSettingsData.isFeatureEnabled(featureSetCommands[feature]));

        // Per-feature setup: on/off features hide the text field, forwarding and remote office
        // prefill it, the default call type swaps both for the radio group, and own phone number
        // hides the check box.
        switch (feature) {
        case FEATURE_DND:
        case FEATURE_CALLINGIDBLOCKING:
            mConfigDialogEdit.setVisibility(View.GONE);
            mConfigDialogEdit.setText(null);
            break;
        case FEATURE_CALLFWDALWAYS:
        case FEATURE_CALLFWDBUSY:
        case FEATURE_CALLFWDNOTREACHABLE:
        case FEATURE_CALLFWDNOANSWER:
        case FEATURE_REMOTEOFFICE:
            // Text passed in by the caller takes priority over stored data; every call in this
            // class passes null, so stored data is used.
            if (initText != null) {
                mConfigDialogEdit.setText(initText);
            } else {
                mConfigDialogEdit.setText(callSettingsData.getFeatureData(featureSetCommands[feature]));
            }
            break;
        case FEATURE_BROADWORKSMOBILITY:

            new Thread(new Runnable() {
                public void run() {
                    xsiRequestManager.getBroadWorksEnabledServicesRequest();
                }
            }).start();
            mConfigDialogEdit.setVisibility(View.GONE);
            mConfigDialogEdit.setText(null);
            chkboxEnable.setVisibility(View.GONE);
            mobility.setVisibility(View.VISIBLE);

            // Each option is handled alike: disabled when the device or account cannot use it,
            // hidden when configuration turns it off; the null checks cover a layout without that
            // button.
            RadioButton mobileOption = (RadioButton)configDialog.findViewById(R.id.mobility_mobile);
            if (mobileOption != null) {
                // A device without mobile telephony cannot place a mobile call, so the button is
                // shown but greyed out.
                if(!NativeCallUtils.hasMobilePhoneFunctionality()) {
                    mobileOption.setEnabled(false);
                }
                // Hidden if circuit-switched calls are off or the mobile option is configured not
                // to be shown.
                if (!ClientCommonApplication.getInstance().getUCConfiguration().isCallsCircuitSwitchedEnabled() || (!config.isMobileShown())) {
                    mobileOption.setVisibility(View.GONE);
                }
            }
            RadioButton callthroughOption = (RadioButton)configDialog.findViewById(R.id.mobility_callthrough);
            if (!prefs.canCallThrough() && callthroughOption != null) {
                callthroughOption.setEnabled(false);
            }
            if (!config.isCallThroughShown() && callthroughOption != null) {
                callthroughOption.setVisibility(View.GONE);
            }

            RadioButton callbackOption = (RadioButton)configDialog.findViewById(R.id.mobility_callback);
            if (!prefs.canCallBack() && callbackOption != null) {
                callbackOption.setEnabled(false);
            }
            if (!config.isCallBackShown() && callbackOption != null) {
                callbackOption.setVisibility(View.GONE);
            }

            RadioButton voipOption = (RadioButton)configDialog.findViewById(R.id.mobility_voip);
            // VoIP needs SIP credentials in the configuration; without them the button stays
            // visible but disabled.
            if (!ClientCommonApplication.getInstance().getUCConfiguration().hasSipCredentials() && voipOption != null) {
                voipOption.setEnabled(false);
            }
            if (!config.isVoipShown() && voipOption != null) {
                voipOption.setVisibility(View.GONE);
            }
            RadioButton askOption = (RadioButton)configDialog.findViewById(R.id.mobility_ask);
            if (!config.isAlwaysAskShown() && askOption != null) {
                askOption.setVisibility(View.GONE);
            }
            // Preselects the stored option with the same codes as showList; an unknown code
            // selects ask, so pressing OK without a change stores 4.
            switch (prefs.getOutgoingCallOption()) {
            case 0:
                mobility.check(R.id.mobility_callthrough);
                break;
            case 1:
                mobility.check(R.id.mobility_callback);
                break;
            case 2:
                mobility.check(R.id.mobility_mobile);
                break;
            case 3:
                mobility.check(R.id.mobility_voip);
                break;
            case 4:
                mobility.check(R.id.mobility_ask);
                break;
            default:
                mobility.check(R.id.mobility_ask);
            }
            break;
        case FEATURE_OWNPHONENUMBER:
            chkboxEnable.setVisibility(View.GONE);
            // Prefilled from preferences; the check box is hidden because only the text is saved
            // for this feature.
            mConfigDialogEdit.setText(prefs.getOwnPhoneNumber(this));
            break;
        default:
            break;
        }
        configDialog.show();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // Dismissing here keeps an open dialog from outliving the activity's window.
        if (configDialog != null) {
            configDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        super.onStop();
    }

    /*
     * Adapter to present data on the screen.
     */
    public static class ConfigListAdapter extends BaseAdapter {
        private Context mContext;
        /**
         * Replaced whole by showList through direct field access, followed by
         * notifyDataSetChanged.
         */
        private ArrayList<CallSettingsListDataEntry> configArrayList;
        private LayoutInflater mInflater;

        public ConfigListAdapter(Context context,
                ArrayList<CallSettingsListDataEntry> results) {
            mContext = context;
            configArrayList = results;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return configArrayList.size();
        }

        public Object getItem(int position) {
            return configArrayList.get(position);
        }

        /**
         * Uses the feature index as the id, so a feature keeps its id across redraws even when its
         * position shifts.
         */
        public long getItemId(int position) {
            return configArrayList.get(position).childId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are recycled: a view is inflated and its two labels cached in a ViewHolder
            // tag only when the ListView has none to reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.configuration_entry,
                        null);
                holder = new ViewHolder();
                holder.txtLabel1 = (TextView) convertView
                        .findViewById(R.id.label);
                holder.txtLabel2 = (TextView) convertView
                        .findViewById(R.id.label2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            int childId = configArrayList.get(position).childId;
            // The first label is the feature name chosen by childId; the second is the entry's
            // data, which may be a status, a hint, a stored value or null.
            holder.txtLabel1.setText(mContext.getString(featureNames[childId]));
            holder.txtLabel2.setText(configArrayList.get(position).data);

            return convertView;
        }

        static class ViewHolder {
            TextView txtLabel1;
            TextView txtLabel2;
        }

    }


    /**
     * One list row: childId is the FEATURE_ index and data is the second line of text. A fresh
     * entry starts at index 0 with no data, which would read as DND if added without being set.
     */
    private class CallSettingsListDataEntry {
        public String data;
        public int childId;

        public CallSettingsListDataEntry() {
            this.data = null;
            this.childId = 0;
        }

        /**
         * Sets both fields at once; showList calls it before adding an entry to the list.
         */
        void setEntry (int childId, String data) {
            this.childId = childId;
            this.data = data;
        }
    }

}
