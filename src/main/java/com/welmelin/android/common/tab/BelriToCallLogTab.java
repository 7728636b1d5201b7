/*
 * Wraps the call history list and a contact card for one call log entry in a two-child view
 * switcher, so the tab host sees a single tab. The history list reports a selected entry through a
 * private switch listener. That listener builds the card lazily on first use, hands it the entry
 * and the stored feedback listener, and flips forward; the card uses the same listener to flip
 * back. Selection, clear and language events go to both children once the card exists, while menu,
 * context-menu and orientation calls go to the history list only.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ViewSwitcher;

import com.welmelin.android.common.xsi.CallLogInfo;

public class BelriToCallLogTab extends ViewSwitcher implements OptionMenuAdapter, TabAdapter, TabLanguageSwitchable, IContextMenuItemSelected {
    private OnTabFeedBackEventListener feedBacklistener;
	private CallHistoryTab callHistoryTab = null;
	/**
	 * Created on the first selected entry and then reused, so it stays attached as the switcher's
	 * second child for the lifetime of this tab.
	 */
	private CallLogContactCardTab callLogContactCardTab = null;
	
	public BelriToCallLogTab (Context context) {
	    super(context);
	    
	    // Field initializers run before this body, so the switch listener handed to the history
	    // list is already set here.
	    callHistoryTab = new CallHistoryTab(context, onSwitchTabListener);
        addView(callHistoryTab);
	}
	
	/**
	 * Switches from {@link CallHistoryTab} to {@link CallLogContactCardTab}
	 */
	protected interface OnSwitchCallLogTabEventListener {
        void onSwitchCallLogContactCardTab(Object object, CallLogInfo obj);
    }

    private OnSwitchCallLogTabEventListener onSwitchTabListener = new OnSwitchCallLogTabEventListener() {
        public void onSwitchCallLogContactCardTab(Object object, CallLogInfo obj) {
            // The sender's identity picks the direction: the history list moves forward to the
            // card, the card moves back to the list, and any other sender is ignored.
            if (object == callHistoryTab) {
                
                if (callLogContactCardTab == null) {
                    callLogContactCardTab = new CallLogContactCardTab(getContext());
                    
                    callLogContactCardTab.setListDataEntry(obj); 
                    // The card receives whatever feedBacklistener holds now, which stays null
                    // until onInitData has run.
                    callLogContactCardTab.onInitData(feedBacklistener);
                    addView(callLogContactCardTab);
                }
                else {
                    // Reusing the attached card means only its data is replaced; no second view is
                    // ever added.
                    callLogContactCardTab.setListDataEntry(obj);
                    callLogContactCardTab.onInitData(feedBacklistener);
                }

                
                // With exactly two children, showNext moves from the history list at index 0 to
                // the card at index 1.
                showNext();
            }
            else if (callLogContactCardTab != null) {
                if (object == callLogContactCardTab) {
                    showPrevious();
                }
            }
        }
    };
    
    @Override
    public void onInitData(OnTabFeedBackEventListener listener) {
        // Kept so the card, created later, gets the same listener as the history list.
        feedBacklistener = listener;
        callHistoryTab.onInitData(listener);
    }    
    
    @Override
    public void onTabSelected() {
        callHistoryTab.onTabSelected();
        if (callLogContactCardTab != null) {
            callLogContactCardTab.onTabSelected();
        }
    }
    
    @Override
    public void onTabBeforeSwitched(String nextTabTag) {
        
    }
    
    @Override
    public View getMainView() {
        return this;
    }
    
    @Override
    public void onClear() {
        callHistoryTab.onClear();
        if (callLogContactCardTab != null) {
            callLogContactCardTab.onClear(); 
        }
    }
    
    @Override
    public void onRefresh() {
        
    }
    
    @Override
    public void onChangeViewOrientation(int orientation) {
        callHistoryTab.onChangeViewOrientation(orientation);
    }
    
    @Override
    public boolean onKeyback() {
        // if call log contact card tab is displayed, return to main view
        boolean back = false;

        if (callLogContactCardTab != null) {
            // Back is consumed only while the card is showing; otherwise false lets the caller
            // handle the key.
            if (getCurrentView() == callLogContactCardTab) {
                showPrevious();
                back = true;
            }
        }
        
        return back;
    }
    
    @Override
    public void onLanguageSwitched() {
        callHistoryTab.onLanguageSwitched();
        if (callLogContactCardTab != null) {
            callLogContactCardTab.onLanguageSwitched();
        }
    }

    @Override
    public boolean onContextMenuItemSelected(MenuItem item) {
        return callHistoryTab.onContextMenuItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Activity activity, Menu menu) {
        return callHistoryTab.onPrepareOptionsMenu(activity, menu);
    }

    @Override
    public boolean onOptionsItemSelected(Activity activity, MenuItem item) {
        return callHistoryTab.onOptionsItemSelected(activity, item);
    }    
}
