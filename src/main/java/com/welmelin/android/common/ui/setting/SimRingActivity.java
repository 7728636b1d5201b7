/*
 * Edits a remote setting made of an enable flag, a do-not-ring flag and a list of address entries,
 * each with an answer-confirmation flag; adding is capped at five entries. onResume disables the
 * controls and loads the data on a worker thread. loadData fetches it through XsiRequestManager
 * and posts updateDataAndUI to the UI thread, which copies the result into the shared simRingData,
 * refreshes the checkboxes and list, and re-enables the controls. Every edit (checkbox tap, add or
 * edit dialog, long-press delete) changes simRingData in place and calls saveChanges. saveChanges
 * disables the controls, sends the whole object on a worker thread and then reloads, so the screen
 * ends up showing the reloaded result.
 */
package com.welmelin.android.common.ui.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.utils.BackgroundToast;
import com.welmelin.android.common.xsi.XsiRequestException;
import com.welmelin.android.common.xsi.XsiRequestManager;

import java.util.ArrayList;

public class SimRingActivity extends ListActivity {
    /**
     * Null while there is no entry list; updateEntryList creates it only with a non-null list and
     * swaps in only non-null lists, so getCount never sees a null list.
     */
    private SimRingListAdapter adapter = null;
    private Button btnAddItem;
    private XsiRequestManager xsiRequestManager;
    private CheckBox chkBoxEnable;
    private CheckBox chkBoxDoNotRing;
    /**
     * A single object for the whole activity: edits change its fields, saveChanges sends it from a
     * worker thread, and updateDataAndUI overwrites its fields instead of replacing it.
     */
    private SimRingData simRingData = null;
    private Dialog modifyDialog;
    /**
     * Created in onCreate on the UI thread, so runnables that loadData posts from worker threads
     * run on the UI thread.
     */
    private Handler uiHandler;
    
    static final int DIALOG_CONFIG_ID = 0;
    
    private void updateChecks() {
        chkBoxEnable.setChecked(simRingData.bEnabled);
        chkBoxDoNotRing.setChecked(simRingData.doNotRing);
    }
    
    /**
     * Four cases: no adapter with a list creates one; no adapter and no list sets a null adapter;
     * an adapter with a list swaps in the list and redraws; an adapter with no list is dropped.
     * The adapter holds the same list object as simRingData.simRingItems.
     */
    private void updateEntryList(ArrayList<SimRingItemData> entryList) {
        if (adapter == null) {
            if (entryList != null) {
                adapter = new SimRingListAdapter(this, entryList);
            }
            this.setListAdapter(adapter);
        } else {
            if (entryList != null) {
                adapter.itemArrayList = entryList;
                adapter.notifyDataSetChanged();
            } else {
                adapter = null;
                setListAdapter(adapter);
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.callsettings_sim_ring);
        
        uiHandler = new Handler();

        simRingData = new SimRingData();

        xsiRequestManager = new XsiRequestManager(getApplicationContext());

        chkBoxEnable = (CheckBox) findViewById(R.id.chkbox_enable);
        // The field is taken from the checkbox and saved at once; the checkbox is then overwritten
        // by whatever the reload returns.
        chkBoxEnable.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                simRingData.bEnabled = chkBoxEnable.isChecked();
                saveChanges();
            }
        });

        chkBoxDoNotRing = (CheckBox) findViewById(R.id.chkbox_donotring);
        chkBoxDoNotRing.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                simRingData.doNotRing = chkBoxDoNotRing.isChecked();
                saveChanges();
            }
        });

        btnAddItem = (Button) findViewById(R.id.add_button);
        btnAddItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showModifyDialog(-1, null);
            }
        });
        
        // A long press opens the delete confirmation for the pressed entry.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
                onListItemLongClick(v, pos, id);
                return false;
            }
        });
    }

    /**
     * The entry is captured when the dialog opens, so OK removes that object. Removing the last
     * entry also clears the enable flag before saving, so deleting the last entry saves the
     * setting as disabled.
     */
    protected void onListItemLongClick(View v, int pos, long id) {
        final SimRingItemData data = ((SimRingListAdapter)getListAdapter()).getItem(pos);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.callsettings_sim_ringing_delete);
        builder.setMessage(R.string.callsettings_sim_ringing_delete_question);
        builder.setPositiveButton(getString(R.string.ok), 
                    new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            simRingData.simRingItems.remove(data);
                            
                            if( simRingData.simRingItems.size()==0 ) {
                                simRingData.bEnabled = false;
                            }
                            saveChanges();
                            dialog.dismiss();
                        }
                    });
        builder.setNegativeButton(getString(R.string.cancel), 
                new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * The controls stay disabled from here until updateDataAndUI runs, which blocks a second edit
     * while the request is running. loadData runs after an XsiRequestException as well, so the
     * controls come back after a failed save too; the error toast is shown from the worker thread
     * through BackgroundToast.
     */
    private void saveChanges() {
        chkBoxEnable.setEnabled(false);
        chkBoxDoNotRing.setEnabled(false);
        btnAddItem.setEnabled(false);
        getListView().setEnabled(false);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    xsiRequestManager.putSimRingServicesRequest(simRingData);
                } catch (XsiRequestException ex){
                    BackgroundToast.show(SimRingActivity.this, getString(R.string.error) + ex.getMessage());
                }
                loadData();
            }
        }).start();

    }

    /**
     * Runs on a worker thread, so the blocking fetch stays off the UI thread, and only the UI
     * update is posted to uiHandler; result is final so the posted runnable can use it.
     */
    private void loadData() {
        final SimRingData result = xsiRequestManager.getSimRingServicesRequest();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                updateDataAndUI(result);
            }
        });
    }

    /**
     * A null result is reported as a network error and resets the data to disabled with no
     * entries. The fields are copied into the existing simRingData, so every later edit and save
     * still uses the same object.
     */
    private void updateDataAndUI(SimRingData result) {
        chkBoxEnable.setEnabled(true);
        chkBoxDoNotRing.setEnabled(true);
        btnAddItem.setEnabled(true);
        getListView().setEnabled(true);

        if (result != null) {
            simRingData.bEnabled = result.bEnabled;
            simRingData.doNotRing = result.doNotRing;
            simRingData.simRingItems = result.simRingItems;
        } else {
            Toast.makeText(this, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            simRingData.bEnabled = false;
            simRingData.doNotRing = false;
            simRingData.simRingItems = null;
        }

        updateChecks();
        updateEntryList(simRingData.simRingItems);
        
        // The add button was re-enabled above and is limited here: with 5 or more entries it is
        // disabled. For example, 4 entries leave it enabled, and after a fifth is added the reload
        // disables it.
        if (simRingData.simRingItems != null && simRingData.simRingItems.size() >= 5) {
            btnAddItem.setEnabled(false);
        } else {
            btnAddItem.setEnabled(true);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        showModifyDialog(position, ((SimRingListAdapter)getListAdapter()).getItem(position));
    }

    /**
     * pos -1 with null data means add mode; anything else is edit mode, with the fields filled in
     * from data. Each call builds a new Dialog and keeps it in modifyDialog so the buttons can
     * close it.
     */
    private void showModifyDialog(final int pos, final SimRingItemData data) {
        modifyDialog = new Dialog(this);
        modifyDialog.setContentView(R.layout.callsettings_sim_ring_popup);
        final CheckBox answerConfirmationRequired = (CheckBox)modifyDialog.findViewById(R.id.answer_confirmation_required);
        final EditText phoneOrSipUri =       (EditText)modifyDialog.findViewById(R.id.phone_or_sipuri);
        
        if( pos==-1 && data==null ) {
            modifyDialog.setTitle(R.string.callsettings_sim_ringing_add);
        } else {
            modifyDialog.setTitle(R.string.callsettings_sim_ringing_edit);
            
            answerConfirmationRequired.setChecked(data.bAnswerConf);
            phoneOrSipUri.setText(data.address);
        }
        modifyDialog.setCancelable(true);
        Button buttonOk = (Button)modifyDialog.findViewById(R.id.configdialogset);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isInputValid = false;
                // Invalid input shows a toast and leaves the dialog open; valid input updates
                // simRingData, saves and closes the dialog.
                if (isEntryInputValid(phoneOrSipUri.getText().toString())) {
                    isInputValid = true;
                    if( pos==-1 && data==null ) {
                        SimRingItemData newitem = new SimRingItemData();
                        newitem.bAnswerConf = answerConfirmationRequired.isChecked();
                        newitem.address = phoneOrSipUri.getText().toString();
                        // The list is null after a failed load, so the first added entry creates
                        // it.
                        if (simRingData.simRingItems == null) {
                            simRingData.simRingItems = new ArrayList<SimRingItemData>();
                        }
                        simRingData.simRingItems.add(newitem);
                    } else {
                        data.bAnswerConf = answerConfirmationRequired.isChecked();
                        data.address = phoneOrSipUri.getText().toString();
                        // data is the object taken from the list at pos, so set stores that same
                        // object back in its slot.
                        simRingData.simRingItems.set(pos, data);
                    }
                } else {
                    Toast.makeText(SimRingActivity.this, getString(R.string.error) + " invalid input", Toast.LENGTH_SHORT).show();
                }
                if (isInputValid) {
                    saveChanges();
                    modifyDialog.dismiss();
                }
            }
        });
        Button buttonCancel = (Button)modifyDialog.findViewById(R.id.configdialogcancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyDialog.dismiss();
            }
        });
        modifyDialog.show();
    }
    
    /**
     * Only emptiness is checked, so " " or any other text passes; no phone number or URI format is
     * enforced.
     */
    private boolean isEntryInputValid(String phoneOrSipUri) {
        return !TextUtils.isEmpty(phoneOrSipUri);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        // Reloads on every resume, so changes made elsewhere are shown. As in saveChanges, the
        // controls wait for the data.
        chkBoxEnable.setEnabled(false);
        chkBoxDoNotRing.setEnabled(false);
        btnAddItem.setEnabled(false);
        getListView().setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }).start();
    }

    @Override
    protected void onStop() {
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        super.onStop();
    }

    /**
     * Shows each entry's address and a label saying whether confirmation is required; getItemId is
     * simply the position.
     */
    public static class SimRingListAdapter extends BaseAdapter {
        private ArrayList<SimRingItemData> itemArrayList;

        private Context context;

        private LayoutInflater mInflater;

        public SimRingListAdapter(Context context, ArrayList<SimRingItemData> results) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
            itemArrayList = results;
        }

        @Override
        public int getCount() {
            return itemArrayList.size();
        }

        @Override
        public SimRingItemData getItem(int position) {
            return itemArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the TextViews cached in the ViewHolder tag instead of looking
            // them up again.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.callsettings_sim_ring_item, null);

                holder = new ViewHolder();

                holder.phoneOrSipUri = (TextView) convertView.findViewById(R.id.phone_or_sipuri);
                holder.answerConfirmationRequired = (TextView) convertView.findViewById(R.id.answer_confirmation_required);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.phoneOrSipUri.setText(itemArrayList.get(position).address);
            holder.answerConfirmationRequired.setText(
                    itemArrayList.get(position).bAnswerConf ? 
                    context.getString(R.string.callsettings_sim_ringing_confirmation_required) : 
                    context.getString(R.string.callsettings_sim_ringing_confirmation_not_required));

            return convertView;
        }

        static class ViewHolder {
            TextView phoneOrSipUri;
            TextView answerConfirmationRequired;
        }
    }


}
