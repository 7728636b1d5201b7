/*
 * Shows the user's call logs in a list. The logs are fetched off the UI thread through
 * XsiRequestManager when the activity is created. onPostExecute installs an adapter built from the
 * result, or shows a failure message. A tapped entry's number is handed to the hosting activity,
 * which must implement ContactChooserListener.
 */
package com.belrito.android.common.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.listener.ContactChooserListener;
import com.belrito.android.utils.BackgroundToast;
import com.welmelin.android.common.tab.CallHistoryTab;
import com.welmelin.android.common.xsi.CallLogData;
import com.welmelin.android.common.xsi.CallLogInfo;
import com.welmelin.android.common.xsi.XsiRequestManager;

public class CallLogsFragment extends ListFragment{

    /**
     * Assigned only after a successful download; item clicks read entries from it.
     */
    private CallHistoryTab.CallLogExListAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getString(R.string.calllognull));

        getListView().setDivider(getResources().getDrawable(R.color.listitem_divider_color));
        getListView().setDividerHeight(1);
        getListView().setCacheColorHint(getResources().getColor(R.color.listview_background));
    
        // A new download starts every time the host activity is created.
        new CallLogsDownloadTask().execute();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.i("FragmentComplexList", "Item clicked: " + id);
        CallLogInfo log = (CallLogInfo) adapter.getItem(position);
        
        String sipUri = log.getNumber();
        
        // Entries without a number show a toast instead of being passed on.
        if (!TextUtils.isEmpty(sipUri)) {
        	((ContactChooserListener)getActivity()).onContactNumberChosen(sipUri);
        } else {
        	BackgroundToast.show(getActivity(), getString(R.string.call_log_has_no_number));
        }
    }
    
    private class CallLogsDownloadTask extends AsyncTask<Void, Void, CallLogData> {

		@Override
		protected CallLogData doInBackground(Void... params) {
			CallLogData callLogData = new XsiRequestManager(ClientCommonApplication.getInstance())
			.getCallLogServiceRequest();
			
			return callLogData;
		}
		
		@Override
		protected void onPostExecute(CallLogData result) {
			// The task can finish after the user leaves, so the result is ignored once the
			// activity is gone or finishing.
			if (getActivity() != null && !getActivity().isFinishing()) {
				if (result != null) {
					adapter = new CallHistoryTab.CallLogExListAdapter(getActivity(), result.getAllCallLogs());
					setListAdapter(adapter);
				} else {
					// Replaces the list content so that the failure text, rather than the "no
					// logs" text, is what the user sees.
					setListAdapter(new EmptyListAdapter());
					setEmptyText(getString(R.string.cant_obtain_call_logs));
				}
			}
		}
    }
}
