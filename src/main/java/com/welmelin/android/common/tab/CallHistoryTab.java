/*
 * Shows the call history as a filterable list inside a tab and handles its context and options
 * menus. Selecting the tab shows a progress widget, fetches a CallLogData on a worker thread
 * through XsiRequestManager, then posts back through uiHandler to hide the widget and fill the
 * list for the switcher bar's current filter. Filter changes, row taps and context menu items all
 * work from the shared callLogData field and from one CallLogExListAdapter, which is created by
 * the first showList and reused after that. Deleting one entry or all entries sends the request on
 * its own thread and then calls onTabSelected to refetch the list.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.view.CallLogTypeSwitcherBar;
import com.belrito.android.common.view.listener.OnFilterChangeEventListener;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.tab.BelriToCallLogTab.OnSwitchCallLogTabEventListener;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.xsi.CallLogData;
import com.welmelin.android.common.xsi.CallLogInfo;
import com.welmelin.android.common.xsi.XsiRequestManager;

import java.util.ArrayList;

/**
 * The Class CallHistoryTab.
 */ 

public class CallHistoryTab extends LinearLayout implements OptionMenuAdapter, TabAdapter, OnCreateContextMenuListener,
        TabLanguageSwitchable, IContextMenuItemSelected, OnFilterChangeEventListener {

    /** The log tag. */
    private static final String TAG = CallHistoryTab.class.getName();

    /** The instance of UIHandler. */
    private Handler uiHandler = new Handler();

    /** The instance of CallLogTypeSwitcherBar. */
    private CallLogTypeSwitcherBar callLogTypeSwitcherBar;

    /** The instance of ListView. */
    private ListView callLogListView = null;

    /** The instance of CallLogExListAdapter. */
    private CallLogExListAdapter callLogExListAdapter = null;

    /** The instance of CallLogData. */
    private CallLogData callLogData = null;

    /** The instance of LinearLayout. */
    private LinearLayout mProgressBarWidget = null;

    /** The instance of TextView for Loading CallHistory. */
    private TextView tv_loadingcallhistory;

    /** The instance of AdapterContextMenuInfo. */
    AdapterContextMenuInfo info;

    /** The instance of OnSwitchCallLogTabEventListener. */
    private OnSwitchCallLogTabEventListener switchListener;

    /**
     * Builds the whole view tree at once; callLogData stays null until onInitData or onTabSelected
     * sets it, and showList treats null data as an empty list.
     */
    public CallHistoryTab(final Context context, final OnSwitchCallLogTabEventListener listener) {
        super(context);
        this.switchListener = listener;
        initView();
    }

    /**
     * Same setup as the other constructor, but passes the layout attributes on to LinearLayout;
     * the listener is given here as l.
     */
    public CallHistoryTab(final Context context, final OnSwitchCallLogTabEventListener l, final AttributeSet attrs) {
        super(context, attrs);
        this.switchListener = l;
        initView();
    }

    /**
     * Gets the layout res id.
     * 
     * @return the layout res id
     */
    protected int onGetLayoutResId() {
        // A subclass may return another layout, but it must still hold the switcher bar, the
        // callloglist ListView, the loading text and the progress widget, because initView and
        // onInitControls look them up by these ids and cast them.
        return R.layout.call_log_tab;
    }

    /**
     * Inits the view.
     */
    private void initView() {
        LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this view as root and attachToRoot true, the inflated views become children of this
        // LinearLayout, so the findViewById calls on this find them.
        li.inflate(onGetLayoutResId(), this, true);

        // initialize all widgets
        callLogTypeSwitcherBar = (CallLogTypeSwitcherBar) this.findViewById(R.id.call_log_type_switcher_bar);
        // Filter changes from the bar come back to onFilterChanged, which redraws from the data
        // already fetched without sending a new request.
        callLogTypeSwitcherBar.setListener(this);

        // Runs after the switcher bar is wired; an override of onInitControls must still set
        // callLogListView and mProgressBarWidget, which showList and the progress code use.
        onInitControls();
    }

    /**
     * Inits the controls.
     */
    protected void onInitControls() {
        callLogListView = (ListView) this.findViewById(R.id.callloglist);
        // A tap resolves the row through the adapter and asks the switch listener to open the
        // contact card for that CallLogInfo; a null item is ignored.
        callLogListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                CallLogInfo listDataEntry = (CallLogInfo) parent.getItemAtPosition(position);
                if (listDataEntry != null) {
                    switchListener.onSwitchCallLogContactCardTab(CallHistoryTab.this, listDataEntry);
                }
            }
        });
        // Long presses on a row build their menu in this tab's onCreateContextMenu.
        callLogListView.setOnCreateContextMenuListener(this);
        tv_loadingcallhistory = (TextView) this.findViewById(R.id.loadingcallhistory);
        mProgressBarWidget = (LinearLayout) this.findViewById(R.id.loadingprogressbarwidget);
        // The progress widget starts hidden and is shown only while a fetch or a delete-all is
        // under way.
        mProgressBarWidget.setVisibility(View.GONE);
    }

    @Override
    public void onInitData(final OnTabFeedBackEventListener listener) {

        Log.started(TAG, "onInitData()#started"); //$NON-NLS-1$
        // Gives showList a non-null source before the first fetch; the listener argument is not
        // used.
        callLogData = new CallLogData();
        Log.finished(TAG, "onInitData()#finished"); //$NON-NLS-1$
    }

    @Override
    public void onTabSelected() {

        Log.started(TAG, "onTabSelected()#started"); //$NON-NLS-1$

        // Goes through uiHandler rather than setting visibility directly, so this method can also
        // be entered from the delete threads.
        showProgressBar();

        // Clear recent missed calls notification
        if (ClientCommonApplication.getInstance().getNewMissedCallsCount() > 0)
            ClientCommonApplication.getInstance().getAppNotificationManager().cancelMissedCallsNotification();

        // The request runs on a new thread; only the result is handed back, through
        // uiHandler.post, to the thread that owns the views.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The fetched object replaces callLogData as a whole; if it is null, showList
                // shows an empty list.
                callLogData = new XsiRequestManager(getContext()).getCallLogServiceRequest();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBarWidget.setVisibility(View.GONE);
                        // The filter is read when the result arrives, so a filter change made
                        // during the fetch still applies.
                        showList(callLogTypeSwitcherBar.getCurrentFilter());
                    }
                });
            }
        }).start();
        Log.finished(TAG, "onTabSelected()#finished"); //$NON-NLS-1$
    }

    /**
     * Show progress bar.
     */
    private void showProgressBar() {
        // Each call queues its own Runnable, so the widget becomes visible only after any UI work
        // already queued on the handler.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressBarWidget.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onTabBeforeSwitched(final String newFragmentTag) {
    }

    @Override
    public View getMainView() {
        return this;
    }

    @Override
    public void onClear() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onChangeViewOrientation(final int currentOrientation) {

    }

    @Override
    public boolean onKeyback() {
        // Returning false leaves handling of the back key to the caller.
        return false;
    }

    /**
     * Set calllog information to a list.
     * 
     * @param type
     *            the call log type
     */
    private void showList(final int type) {
        // Picks the list for the filter value: 32 gives the missed calls, 128 the placed calls, 64
        // the received calls and any other value all calls; for example a filter of 64 ends in
        // getReceivedCallLogs().
        ArrayList<CallLogInfo> callLogs = null;
        if (callLogData != null) {
            if (type == 32)
                callLogs = callLogData.getMissedCallLogs();
            else if (type == 128)
                callLogs = callLogData.getPlacedCallLogs();
            else if (type == 64)
                callLogs = callLogData.getReceivedCallLogs();
            else
                callLogs = callLogData.getAllCallLogs();
        }

        // A null data object, or a null list from CallLogData, becomes an empty list, so the
        // adapter's getCount always has a list to size.
        if (callLogs == null)
            callLogs = new ArrayList<CallLogInfo>();

        // The first call creates the adapter and attaches it; later calls swap in the new list and
        // notify, so the ListView keeps the same adapter.
        if (callLogExListAdapter == null) {
            callLogExListAdapter = new CallLogExListAdapter(getContext(), callLogs);
            callLogListView.setAdapter(callLogExListAdapter);
        } else {
            callLogExListAdapter.calllogArrayList = callLogs;
            callLogExListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenuInfo menuInfo) {

        // Only long presses on the call log list that carry adapter position info get a menu; the
        // position is mapped back to its CallLogInfo through the ListView.
        if (v == callLogListView && menuInfo instanceof AdapterContextMenuInfo) {
            AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
            CallLogInfo entry = (CallLogInfo) callLogListView.getItemAtPosition(info.position);

            if (entry != null) {
                onCreateCallLogContextMenu(menu, entry);
            }
        }
    }

    /**
     * Create the context menu for a call log entry.
     * 
     * @param entry
     *            the calllogentry information
     * @param menu
     *            the menu
     */
    private void onCreateCallLogContextMenu(final ContextMenu menu, final CallLogInfo entry) {

        menu.setHeaderTitle(entry.getName());
        // These item ids must match the cases in onSelectCallLogMenuItem.
        menu.add(Menu.NONE, ContactTabBase.CONTACT_COMMAND_CALL, 0, R.string.contextmenu_voicecall);

        // The video call item is added only while video calling is enabled, so its id is never
        // offered otherwise.
        if (UCSharedPreference.isVideocallEnabled()) {
            menu.add(Menu.NONE, ContactTabBase.CONTACT_COMMAND_VIDEO_CALL, 0, R.string.contextmenu_videocall);
        }
        // The contact card and delete items are added for every entry, after the call items in
        // insertion order.
        menu.add(Menu.NONE, ContactTabBase.CONTACT_COMMAND_CONTACT_CARD, 0, R.string.contextmenu_contactcard);
        menu.add(Menu.NONE, ContactTabBase.CONTACT_COMMAND_DELETE_LOGS, 0, R.string.contextmenu_delete_call_logs);
    }
    
    /**
     * Acts on the chosen context menu item for the given entry and returns true for every id,
     * including ones it does not handle.
     */
    public boolean onSelectCallLogMenuItem(final MenuItem item, final CallLogInfo entry) {
       	 CallHelper callHelper = new CallHelper(getContext());
          switch (item.getItemId()) {
          case ContactTabBase.CONTACT_COMMAND_CALL: {
              // The voice call uses the outgoing call option stored in CallSettings at the moment
              // the item is chosen.
              int outgoingCallOption = CallSettings.getInstance(getContext()).getOutgoingCallOption();
              callHelper.makeVoiceCall(entry.getNumber(), outgoingCallOption);
              break;
          }
          case ContactTabBase.CONTACT_COMMAND_VIDEO_CALL: {
              callHelper.makeVideoCall(entry.getNumber());
              break;
          }
          case ContactTabBase.CONTACT_COMMAND_CONTACT_CARD: {
              // Opens the same contact card that a plain tap on the row opens.
              switchListener.onSwitchCallLogContactCardTab(this, entry);
              break;
          }
          case ContactTabBase.CONTACT_COMMAND_DELETE_LOGS: {
              // The single-entry delete runs off the UI thread, as delete-all does, and
              // onTabSelected then refetches the list.
              new Thread("Delete Call log thread") {
                  @Override
                  public void run() {
                      new XsiRequestManager(getContext()).deleteUserCallLogRequest(entry);
                      // Called on the delete thread after the request returns, so the refetch only
                      // starts once the delete request has finished.
                      onTabSelected();
                  }
              }.start();
              break;
          }
          default:
              break;
          }

          return true;
       }

    @Override
    public void onLanguageSwitched() {
        // The loading text is set again from the current language's strings, the rows are redrawn
        // through notifyDataSetChanged and the switcher bar updates its own labels.
        tv_loadingcallhistory.setText(R.string.loadingcallhistory);
        if (callLogExListAdapter != null)
            callLogExListAdapter.notifyDataSetChanged();
        callLogTypeSwitcherBar.onLanguageSwitched();
    }

    @Override
    public boolean onContextMenuItemSelected(final MenuItem item) {
        boolean rc = false;

        ContextMenuInfo info = item.getMenuInfo();

        // Items whose menu info is not AdapterContextMenuInfo return false, so the caller can
        // handle them elsewhere.
        if (info instanceof AdapterContextMenuInfo) { // UI context menu on call
                                                      // log list view
            AdapterContextMenuInfo adapterInfo = (AdapterContextMenuInfo) info;
            CallLogInfo entry = (CallLogInfo) callLogListView.getItemAtPosition(adapterInfo.position);
            onSelectCallLogMenuItem(item, entry);
            rc = true;
        }

        return rc;
    }

    @Override
    public boolean onPrepareOptionsMenu(Activity activity, final Menu menu) {
    	 // Inflates call_history_menu into the given menu on each call and returns true so the
    	 // menu is shown.
    	 activity.getMenuInflater().inflate(R.menu.call_history_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(Activity activity, final MenuItem item) {
        
    	boolean rc = false;

        // Only the delete-all item is handled: the progress widget is shown first, all logs are
        // deleted on a worker thread, and onTabSelected then refetches and hides the widget once
        // the new list is posted.
        if (item.getItemId() == R.id.delete_all_logs) {
            showProgressBar();
            new Thread("Delete Call logs thread") {
                @Override
                public void run() {
                    XsiRequestManager compositeXMLManager = new XsiRequestManager(getContext());
                    compositeXMLManager.deleteCallLogRequest();
                    onTabSelected();
                }
            }.start();
            rc = true;
        }

        return rc;
    }

    @Override
    public void onFilterChanged(final int filter) {
        // Redraws from the cached callLogData only; no request is sent.
        showList(filter);
    }

    /**
     * The Class CallLogExListAdapter.
     */
    public static class CallLogExListAdapter extends BaseAdapter {

        /** The instance of ArrayList<CallLogInfo>. */
        private ArrayList<CallLogInfo> calllogArrayList;

        /** The instance of LayoutInflater. */
        private LayoutInflater mInflater;

        /** The instance of missedCallsDrawable. */
        private Drawable missedCallsDrawable;

        /** The instance of placedCallsDrawable. */
        private Drawable placedCallsDrawable;

        /** The instance of receivedCallsDrawable. */
        private Drawable receivedCallsDrawable;

        /**
         * Instantiates a new call log ex list adapter.
         * 
         * @param context
         *            the Context.
         * @param results
         *            the ArrayList<CallLogInfo>
         */
        public CallLogExListAdapter(final Context context, final ArrayList<CallLogInfo> results) {

            // Keeps the list reference it is given; CallHistoryTab later replaces this field
            // directly and then calls notifyDataSetChanged.
            calllogArrayList = results;
            mInflater = LayoutInflater.from(context);

            // The three type icons are loaded once here and shared by every row the adapter draws.
            missedCallsDrawable = context.getResources().getDrawable(R.drawable.missed);
            placedCallsDrawable = context.getResources().getDrawable(R.drawable.outgoing);
            receivedCallsDrawable = context.getResources().getDrawable(R.drawable.incoming);
        }

        @Override
        public int getCount() {
            return calllogArrayList.size();
        }

        @Override
        public Object getItem(final int position) {
            return calllogArrayList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // The id is the row's position, so the same id can point to a different entry after
            // the list is swapped.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // A row is inflated only when the ListView offers no recycled view; the ViewHolder
            // kept as the view's tag saves the findViewById calls on reuse.
            ViewHolder holder;

            // reuse views

            if (convertView == null) {

                // inflate the list layout
                convertView = mInflater.inflate(R.layout.call_log_entry, null);

                // cache the view objects
                holder = new ViewHolder();
                holder.nameTextView = (TextView) convertView.findViewById(R.id.call_log_name_text_view);
                holder.numberTextView = (TextView) convertView.findViewById(R.id.call_log_number_text_view);
                holder.dateTextView = (TextView) convertView.findViewById(R.id.call_log_date_text_view);
                holder.callLogTypeImageView = (ImageView) convertView.findViewById(R.id.call_log_type_image_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // bind the data efficiently with the holder
            holder.nameTextView.setText(calllogArrayList.get(position).getName());
            holder.numberTextView.setText(calllogArrayList.get(position).getNumber());
            holder.dateTextView.setText(calllogArrayList.get(position).getTime());

            CallLogInfo callLog = calllogArrayList.get(position);
            // A missed entry takes precedence over placed, and any entry that is neither gets the
            // received icon.
            if (callLog.isMissed()) {
                holder.callLogTypeImageView.setImageDrawable(missedCallsDrawable);
            } else if (callLog.isPlaced()) {
                holder.callLogTypeImageView.setImageDrawable(placedCallsDrawable);
            } else {
                holder.callLogTypeImageView.setImageDrawable(receivedCallsDrawable);
            }

            return convertView;
        }

        /**
         * The Class ViewHolder.
         */
        static class ViewHolder {

            /** The instance of nameTextView. */
            TextView nameTextView;

            /** The instance of numberTextView. */
            TextView numberTextView;

            /** The instance of dateTextView. */
            TextView dateTextView;

            /** The callLogTypeImageView. */
            ImageView callLogTypeImageView;
        }
    }

 
}
