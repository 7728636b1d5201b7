/*
 * Loads the user's voicemail settings from the server over XSI on a background thread, shows them
 * as rows of label and value, and lets the user change a setting through a checkbox or text
 * dialog. retrieveFeatureRequest fetches a BroadWorksVoiceMailData and, on the UI thread, stores
 * it in voicemailData and calls showList, which rebuilds the rows. A row click maps back to its
 * feature id through the entry's childId and opens the matching dialog. Confirming a changed value
 * edits voicemailData, sends the whole object back with a put request on a new thread, and then
 * fetches again so the list shows the server's state.
 */
package com.welmelin.android.common.ui.setting;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.utils.BackgroundToast;
import com.welmelin.android.common.xsi.BroadWorksVoiceMailData;
import com.welmelin.android.common.xsi.XsiRequestException;
import com.welmelin.android.common.xsi.XsiRequestManager;

import java.util.ArrayList;

/**
 * Activity class for viewing and configuration the voicemail settings.
 */
public class VoiceManageActivity extends ListActivity {

    private ListView expandableList;
    /**
     * Replaced by each successful fetch, and edited in place by the dialog worker threads just
     * before the whole object is sent back.
     */
    private BroadWorksVoiceMailData voicemailData = new BroadWorksVoiceMailData();
    /**
     * Stays null until the first successful fetch reaches showList; after that the same adapter is
     * reused.
     */
    private VoiceListAdapter voiceListAdapter = null;

    /**
     * Label resources indexed by feature id, which VoiceListAdapter uses to pick each row's label.
     * Index 4 has no feature constant, so showList adds no row for it and createConfigDialog opens
     * nothing for it.
     */
    private static final int[] featureNames = { R.string.voicemail_voice_messaging, R.string.voicemail_send_all_calls,
            R.string.voicemail_send_busy_calls, R.string.voicemail_send_unanswed_calls, R.string.voicemail_number_of_messages,
            R.string.voicemail_carbon_copy, R.string.voicemail_notify_me_mail };

    /**
     * Each feature id equals the index of its label in featureNames, and it is stored as childId
     * in the list entries.
     */
    final int FEATURE_VOICE_MESSAGING = 0;
    final int FEATURE_VOICE_SEND_ALL_CALLS = 1;
    final int FEATURE_VOICE_SEND_BUSY_CALLS = 2;
    final int FEATURE_VOICE_SEND_UNANSWERED_CALLS = 3;
    final int FEATURE_VOICE_CARBON_COPY = 5;
    final int FEATURE_VOICE_NOTIFY_ME = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView. The spinner then stays
        // visible until the first fetch finishes.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.callsettings);
        setProgressBarIndeterminateVisibility(true);
        expandableList = getListView();

        expandableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                // index is the row position, not the feature id. Because showList skips id 4, rows
                // 0 to 3 carry ids 0 to 3, while rows 4 and 5 carry ids 5 and 6, so the id is read
                // from childId.
                int id = voiceListAdapter.vaicemailArrayList.get(index).childId;
                createConfigDialog(id);
            }
        });
        retrieveFeatureRequest();
    }

    /**
     * Runs the blocking XSI get off the UI thread and posts the result back, so voicemailData, the
     * adapter and the views are touched only in the posted Runnable. A null result keeps the
     * previous data and shows a network error toast; either way the spinner is hidden.
     */
    private void retrieveFeatureRequest() {
        new Thread() {

            public void run() {
                BroadWorksVoiceMailData temp = new XsiRequestManager(getApplicationContext()).getVoiceMailEnabledServiceRequest();
                VoiceManageActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (temp != null) {
                            voicemailData = temp;
                            // Copies the fetched active flag into the CallSettings singleton.
                            CallSettings.getInstance(getApplicationContext()).setHasVoiceMail(voicemailData.isActive);
                            showList();
                        } else {
                            Toast.makeText(VoiceManageActivity.this, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                        }
                        setProgressBarIndeterminateVisibility(false);
                    }
                });

            }
        }.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
    }

    /**
     * Dispatches by feature id: the four boolean features get a checkbox dialog seeded with their
     * current value, and the two address features get a text dialog. Any other id does nothing.
     */
    private void createConfigDialog(int position) {
        switch (position) {
            case FEATURE_VOICE_MESSAGING:
                createCheckboxDialog(voicemailData.isActive, FEATURE_VOICE_MESSAGING);
                break;
            case FEATURE_VOICE_SEND_ALL_CALLS:
                createCheckboxDialog(voicemailData.bSendAllCalls, FEATURE_VOICE_SEND_ALL_CALLS);
                break;
            case FEATURE_VOICE_SEND_BUSY_CALLS:
                createCheckboxDialog(voicemailData.bSendBusyCalls, FEATURE_VOICE_SEND_BUSY_CALLS);

                break;
            case FEATURE_VOICE_SEND_UNANSWERED_CALLS:
                createCheckboxDialog(voicemailData.bSendUnansweredCalls, FEATURE_VOICE_SEND_UNANSWERED_CALLS);
                break;
            case FEATURE_VOICE_CARBON_COPY:
                createEditTextDialog(voicemailData.carbonCopyEmail, FEATURE_VOICE_CARBON_COPY);
                break;
            case FEATURE_VOICE_NOTIFY_ME:
                createEditTextDialog(voicemailData.notifyMeEmail, FEATURE_VOICE_NOTIFY_ME);
                break;

        }

    }

    /**
     * Builds one entry for each feature id that has a case, in featureNames order. Boolean
     * features show enabled or disabled text, and the two email features show the raw address.
     */
    private void showList() {
        // prepare the adapter with the data entries
        ArrayList<VoiceManageListDataEntry> vaicemailList = new ArrayList<VoiceManageListDataEntry>();

        for (int i = 0; i < featureNames.length; ++i) {

            VoiceManageListDataEntry entry = new VoiceManageListDataEntry();
            switch (i) {
                case FEATURE_VOICE_MESSAGING:
                    if (voicemailData.isActive) {
                        entry.setEntry(i, getString(R.string.enabled));
                    } else {
                        entry.setEntry(i, getString(R.string.disabled));

                    }
                    vaicemailList.add(entry);

                    break;
                case FEATURE_VOICE_SEND_ALL_CALLS:
                    if (voicemailData.bSendAllCalls) {
                        entry.setEntry(i, getString(R.string.enabled));
                    } else {
                        entry.setEntry(i, getString(R.string.disabled));

                    }

                    vaicemailList.add(entry);

                    break;
                case FEATURE_VOICE_SEND_BUSY_CALLS:

                    if (voicemailData.bSendBusyCalls) {
                        entry.setEntry(i, getString(R.string.enabled));
                    } else {
                        entry.setEntry(i, getString(R.string.disabled));

                    }

                    vaicemailList.add(entry);

                    break;
                case FEATURE_VOICE_SEND_UNANSWERED_CALLS:
                    if (voicemailData.bSendUnansweredCalls) {
                        entry.setEntry(i, getString(R.string.enabled));
                    } else {
                        entry.setEntry(i, getString(R.string.disabled));

                    }

                    vaicemailList.add(entry);

                    break;

                case FEATURE_VOICE_CARBON_COPY:

                    entry.setEntry(i, voicemailData.carbonCopyEmail);

                    vaicemailList.add(entry);
                    break;
                case FEATURE_VOICE_NOTIFY_ME:

                    entry.setEntry(i, voicemailData.notifyMeEmail);

                    vaicemailList.add(entry);
                    break;

            }
        }

        // The first call installs a new adapter. Later calls swap the adapter's list and notify
        // it, so the ListView keeps the same adapter across refreshes.
        if (voiceListAdapter == null) {
            voiceListAdapter = new VoiceListAdapter(VoiceManageActivity.this, vaicemailList);
            setListAdapter(voiceListAdapter);

        } else {
            voiceListAdapter.vaicemailArrayList = vaicemailList;
            voiceListAdapter.notifyDataSetChanged();
        }

    }

    /**
     * create checkbox dialog
     * 
     * @param isenable state of checkbox
     * @param feature id for featureName
     */
    private void createCheckboxDialog(boolean isenable, final int feature) {

        // The starting value is captured so that OK with an unchanged checkbox returns without a
        // network call.
        final boolean isenabled = isenable;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final CheckBox enabled = new CheckBox(this);
        enabled.setChecked(isenabled);
        enabled.setText(R.string.enable_question);

        builder.setView(enabled);
        builder.setTitle(R.string.mobility_enabled);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final boolean isEnabled = enabled.isChecked();
                if (isEnabled == isenabled) {
                    return;
                }
                // The put and the follow-up fetch run on a new thread because the
                // XsiRequestManager calls block. The fetch runs whether or not the put threw, so
                // the list is reloaded from the server even after a failure.
                new Thread() {
                    @Override
                    public void run() {
                        updateMobilityData(isEnabled, feature);
                        try {
                            new XsiRequestManager(VoiceManageActivity.this).putVoiceMailEnabledServiceRequest(voicemailData);
                            CallSettings.getInstance(getApplicationContext()).setHasVoiceMail(isEnabled);
                        } catch (XsiRequestException e) {
                            // This runs off the UI thread, so the error goes through
                            // BackgroundToast rather than Toast. The text is the error prefix
                            // followed by the exception message.
                            BackgroundToast.show(VoiceManageActivity.this, getString(R.string.error) + e.getMessage());
                        }
                        retrieveFeatureRequest();
                    }
                }.start();

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        builder.create().show();

    }

    /**
     * Writes the chosen value into the voicemailData flag that matches feature. Ids other than the
     * four boolean ones leave the data unchanged. Called on the worker thread just before the put.
     */
    private void updateMobilityData(boolean isEnabled, int feature) {
        switch (feature) {
            case FEATURE_VOICE_MESSAGING:
                voicemailData.isActive = isEnabled;
                break;
            case FEATURE_VOICE_SEND_ALL_CALLS:
                voicemailData.bSendAllCalls = isEnabled;
                break;
            case FEATURE_VOICE_SEND_BUSY_CALLS:
                voicemailData.bSendBusyCalls = isEnabled;
                break;
            case FEATURE_VOICE_SEND_UNANSWERED_CALLS:
                voicemailData.bSendUnansweredCalls = isEnabled;
                break;

        }

    }

    /**
     * create EditText dialog
     * 
     * @param mobilePhoneNumber current value
     * @param feature FEATURE_VOICE_CARBON_COPY or FEATURE_VOICE_NOTIFY_ME, the address to set
     */
    private void createEditTextDialog(final String mobilePhoneNumber, final int feature) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText number = new EditText(this);
        number.setText(mobilePhoneNumber);
        number.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        builder.setView(number);
        builder.setTitle(R.string.moblity_mobile_phone);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                final String phone = number.getText().toString();

                // An empty field, or text equal to the current value ignoring case, closes the
                // dialog with no request, so changing only the letter case sends nothing. A null
                // current value never matches, so any non-empty text is sent.
                if (TextUtils.isEmpty(phone)) {
                    return;
                }
                if (phone.equalsIgnoreCase(mobilePhoneNumber)) {
                    return;
                }

                new Thread() {
                    @Override
                    public void run() {
                        // Any feature other than carbon copy writes the notify-me address;
                        // createConfigDialog passes only these two ids here.
                        if (feature == FEATURE_VOICE_CARBON_COPY) {
                            voicemailData.carbonCopyEmail = phone;
                        } else {
                            voicemailData.notifyMeEmail = phone;
                        }
                        try {
                            new XsiRequestManager(VoiceManageActivity.this).putVoiceMailEnabledServiceRequest(voicemailData);
                        } catch (XsiRequestException e) {
                            BackgroundToast.show(VoiceManageActivity.this, getString(R.string.error) + e.getMessage());
                        }
                        retrieveFeatureRequest();
                    }
                }.start();

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        builder.create().show();

    }

    /**
     * Contains information about one list entry: the feature id and its displayed value.
     */
    class VoiceManageListDataEntry {

        /**
         * childId is the feature id, which indexes featureNames, and data is the text shown beside
         * the label. setEntry replaces both defaults.
         */
        public String data = null;
        public int childId = 0;

        void setEntry(int childId, String data) {
            this.childId = childId;
            this.data = data;
        }

    }

    /**
     * Custom adapter class which creates the list. Each row shows the feature label and its value.
     */
    public static class VoiceListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mContext;
        /**
         * showList replaces this list directly on each refresh and then calls notifyDataSetChanged
         * so the rows are redrawn.
         */
        private ArrayList<VoiceManageListDataEntry> vaicemailArrayList;

        static class ViewHolder {

            TextView txtLabel1;
            TextView txtLabel2;
        }

        public VoiceListAdapter(Context context, ArrayList<VoiceManageListDataEntry> results) {
            mContext = context;
            vaicemailArrayList = results;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return vaicemailArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return vaicemailArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the feature id rather than the position, so ids stay tied to features even
            // though one feature has no row.
            return vaicemailArrayList.get(position).childId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled. A new row is inflated, with its two TextViews cached in a
            // ViewHolder tag, only when there is no view to reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.configuration_entry, null);
                holder = new ViewHolder();
                holder.txtLabel1 = (TextView) convertView.findViewById(R.id.label);
                holder.txtLabel2 = (TextView) convertView.findViewById(R.id.label2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The label comes from featureNames at the entry's feature id, not at the row
            // position. For example, row 4 holds id 5 and shows the carbon copy label.
            int position_ = vaicemailArrayList.get(position).childId;
            holder.txtLabel1.setText(mContext.getString(featureNames[position_]));
            holder.txtLabel2.setText(vaicemailArrayList.get(position).data);

            return convertView;
        }

    }
}
