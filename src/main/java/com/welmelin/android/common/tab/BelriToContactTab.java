/*
 * Puts the contact list and a directory contact card in one view switcher, with a filter switcher
 * bar choosing what the list shows. A private switch listener receives list events: a directory
 * entry is shown in a card that is created once, attached as the second child when needed and
 * flipped to, while a contact card opens a separate view-contact activity. Leaving the card by
 * back key, tab switch or listener flips back and detaches it, so only the list remains attached.
 * Menu and orientation calls go to both children or to the current one, and bar filter ids map to
 * list filters or the buddies view.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ViewSwitcher;

import com.belrito.android.common.R;
import com.belrito.android.common.activity.ViewContactActivity;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.contacts.ContactInfo;
import com.belrito.android.common.view.FilterSwitcherBar;
import com.belrito.android.common.view.listener.OnFilterChangeEventListener;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.belrito.xmpp.android.extended.ExtendedContact;

public class BelriToContactTab extends ViewSwitcher implements TabAdapter, OptionMenuAdapter, TabContactSwitchable, OnBackgroundCheckable, TabLanguageSwitchable, IContextMenuItemSelected, OnFilterChangeEventListener {
	private final String TAG = "BelriToContactTab";
	
	private XMPPContactTab contactTab;
	/**
	 * Created on the first directory selection and kept afterwards even while detached from the
	 * switcher, so later selections reuse the same object.
	 */
	private DirectoryContactCardTab directoryContactCardTab = null;
	
	private FilterSwitcherBar filterSwitcherBar;
	
    /**
     * Set by onInitData and passed to the directory card before it is shown; the contact-card path
     * checks it for null.
     */
    private OnTabFeedBackEventListener feedBacklistener;
    
    protected interface OnSwitchContactTabEventListener {
        void onSwitchContactTab(Object object);
        void onSwitchContactCardTab(Object object, Contact contact);
        void onSwitchDirectoryContactTab(Object object, ContactInfo obj);
    }

    private OnSwitchContactTabEventListener onSwitchTabListener = new OnSwitchContactTabEventListener() {
        @Override
        public void onSwitchContactTab(Object object) {
            Log.i(TAG, "onSwitchContactTab()#started");
            // Flips back once unconditionally; if the directory card is still current after that,
            // it flips again and detaches the card.
            showPrevious();
            
            if (directoryContactCardTab != null) {
                if (getCurrentView() == directoryContactCardTab) {
                    showPrevious();
                    removeView(directoryContactCardTab);
                }
            }
            Log.i(TAG, "onSwitchContactTab()#finished");
        }

        @Override
        public void onSwitchContactCardTab(Object object, Contact contact) {
            Log.i(TAG, "onSwitchContactCardTab()#started");

            if (feedBacklistener != null) {
                // The host is told a card was chosen before the activity starts, even when contact
                // is null.
                feedBacklistener.onContactCardSelected();
            }

            if (contact != null) {
                Intent viewIntent = new Intent(getContext(), ViewContactActivity.class);
                if (contact instanceof ExtendedContact) {
                    // Extended contacts are identified by their id turned into a string, other
                    // contacts by their URI; both travel under the same extra key.
                    viewIntent.putExtra("com.belrito.android.common.activity.EXTRA_FROM",  "" + ((ExtendedContact) contact).getId());                
                }
                else {
                    viewIntent.putExtra("com.belrito.android.common.activity.EXTRA_FROM",  contact.getUri());
                }
                
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                getContext().startActivity(viewIntent);
            }
            Log.i(TAG, "onSwitchContactCardTab()#finished");
        }

        @Override
        public void onSwitchDirectoryContactTab(Object object, ContactInfo obj) {
            Log.i(TAG, "onSwitchDirectoryContactTab()#started");
        	// Only the contact list may open a directory card; other senders fall through to the
        	// final log.
        	if (object == contactTab) {
        		
                if (directoryContactCardTab == null) {
                    directoryContactCardTab = new DirectoryContactCardTab(getContext());
                } else if(getChildCount() > 1){
                	if(getChildAt(1) == directoryContactCardTab){
                		directoryContactCardTab.setContactInfo(obj);
                		directoryContactCardTab.onInitData(feedBacklistener);
                		showNext();
                		return;
                	}else{
                		// Some other view occupies index 1; it is removed so the card can take
                		// that slot.
                		removeViewAt(1);
                	}
                }
                // Reached on first use or when the card is detached; addView appends it after the
                // list, so showNext lands on it.
                directoryContactCardTab.setContactInfo(obj);
                directoryContactCardTab.onInitData(feedBacklistener);
                addView(directoryContactCardTab);
                showNext();
        		
        	}
        	Log.i(TAG, "onSwitchDirectoryContactTab()#finished");
        }
    };
    
	public BelriToContactTab(Context context) {
        super(context);
        Log.i(TAG, "BelriToContactTab()#");
        
		// Field initializers have run, so the switch listener handed to the list already exists.
		contactTab = new XMPPContactTab(context, onSwitchTabListener);
		addView(contactTab);

		// findViewById searches this switcher and its children, so the bar can only be found after
		// the list has been added.
		filterSwitcherBar = (FilterSwitcherBar)findViewById(R.id.filterSwitcherBar);
    	filterSwitcherBar.setListener(this);
    	// Buddies come from XMPP or SIP SIMPLE. Without either that filter is disabled. Otherwise
    	// the tab starts on the buddies filter.
    	if (!ClientCommonApplication.getInstance().isXmppEnabled()
    			&& !ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
    		filterSwitcherBar.disableBuddies();
    	} else {
    		// buddies filter
    		filterSwitcherBar.setCurrentFilter(8);
    	}
	}

	@Override
	public void onInitData(OnTabFeedBackEventListener listener) {
	    Log.i(TAG, "onInitData()#started");
		feedBacklistener = listener;
		contactTab.onInitData(listener);
	}
	

	@Override
	public void onTabSelected() {
	    Log.i(TAG, "onTabSelected()#started");
		contactTab.onTabSelected();
		if (directoryContactCardTab != null) {
		    directoryContactCardTab.onTabSelected();
		}
	}
	
	@Override
	public void onTabBeforeSwitched(String nextTabTag) {
	    // Passing false leaves the card unconditionally on a tab switch, without giving it the
	    // back key first.
	    if (returnToMainView(false)) {
	    }
	}
	
	@Override
	public View getMainView() {
	    return this;
	}
	
    @Override
	public void onClear() {
        Log.i(TAG, "onClear()#started");
        contactTab.onClear();
        if (directoryContactCardTab != null) {
            directoryContactCardTab.onClear();
        }
	}
	
    @Override
	public void onRefresh() {
        Log.i(TAG, "onRefresh()#started");
        contactTab.onRefresh();
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Activity activity, Menu menu) {
	    Log.i(TAG, "onPrepareOptionsMenu()#started");
	    boolean created = false;
	    
	    if (contactTab == getCurrentView()) {
	         created = contactTab.onPrepareOptionsMenu(activity, menu);
	    }
	    else if (directoryContactCardTab != null && directoryContactCardTab == getCurrentView()) {
	        created = directoryContactCardTab.onPrepareOptionsMenu(activity, menu);    
	    }
	    
	    return created;
	}
	
	@Override
    public boolean onOptionsItemSelected(Activity activity, MenuItem item){
	    Log.i(TAG, "onOptionsItemSelected()#started");
	    boolean created = false;
	    
        if (contactTab == getCurrentView()) {
             created = contactTab.onOptionsItemSelected(activity, item);
        }
        else if (directoryContactCardTab != null && directoryContactCardTab == getCurrentView()) {
            created = directoryContactCardTab.onOptionsItemSelected(activity, item);    
        }
        
        return created;
	}

	@Override
	public void onChangeViewOrientation(int orientation) {
	    Log.i(TAG, "onChangeViewOrientation()#started");
		contactTab.onChangeViewOrientation(orientation);
		if (directoryContactCardTab != null) {
		    directoryContactCardTab.onChangeViewOrientation(orientation);
		}
		Log.i(TAG, "onChangeViewOrientation()#finished");
	}
	
	@Override
	public boolean onKeyback() {
		// The list gets the key first when it is current; if it does not consume it,
		// returnToMainView runs, which only acts while the card is showing.
		return (contactTab == getCurrentView() && contactTab.onKeyback()) || returnToMainView(true);
	}
	
	@Override
	public boolean onBeforeGotoBackground() {
	    // Going to the background is allowed only while the contact list is the current view.
	    return (contactTab == getCurrentView());
	}
	
	private boolean returnToMainView(boolean keyBackListener) {
        boolean back = false;

        if (directoryContactCardTab != null) {
            if (getCurrentView() == directoryContactCardTab) {
                
                // With keyBackListener true the card handles the key first and is left only when
                // it declines; with false it is always left. Either way true is returned because
                // the card was showing.
                if (!directoryContactCardTab.onKeyback() || !keyBackListener) {
                    showPrevious();
                    removeView(directoryContactCardTab);
                }
                
                back = true;
            }
        }		
		
		return back;
	}
	
	@Override
	public void onShowContactCard(Contact contact) {
		// A null sender is enough because the contact-card path never reads it.
		onSwitchTabListener.onSwitchContactCardTab(null, contact);
	}

	@Override
	public void onLanguageSwitched() {
		contactTab.onLanguageSwitched();
		if (directoryContactCardTab != null) {
		    directoryContactCardTab.onLanguageSwitched();
		}
		filterSwitcherBar.onLanguageSwitched();
	}

	@Override
	public boolean onContextMenuItemSelected(MenuItem item) {
		boolean selected = false;
		
		if (contactTab == getCurrentView()) {
			// The list's own result is dropped; the item counts as handled whenever the list is
			// current.
			contactTab.onContextMenuItemSelected(item);
			selected = true;
		}
		
		return selected;
	}

	@Override
	public void onFilterChanged(int filterId) {
		// switcher bar filters: 1 = extensions, 2 = groups, 4 = enterprise, 8 = buddies
		switch(filterId) {
		case 1:
			// Bar ids are powers of two while list filters run 0, 1, 2: groups id 2 becomes filter
			// 1 before the directory view is shown; unknown ids do nothing.
			contactTab.setFilter(0);
			contactTab.showDirectory();
			break;
		case 2:
			contactTab.setFilter(1);
			contactTab.showDirectory();
			break;
		case 4:
			contactTab.setFilter(2);
			contactTab.showDirectory();
			break;
		case 8:
			contactTab.showBuddies();
			break;
		}		
	}
}
