package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.contacts.ContactInfo;
import com.belrito.android.common.contacts.ContactsData;
import com.belrito.android.common.contacts.DirectoryContactsManager;
import com.belrito.android.common.contacts.DirectoryContactsSearchListener;
import com.belrito.android.common.listener.ContactChooserListener;
import com.belrito.android.utils.BackgroundToast;
import com.welmelin.android.common.adapter.DirectoryListAdapter;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;

/**
 * Search screen that merges local contacts with directory results. The host activity must
 * implement ContactChooserListener.
 */
public class ContactsFragment extends Fragment implements DirectoryContactsSearchListener,
	AdapterView.OnItemClickListener {
    /**
     * The adapter setup to show the list of contacts
     */
    private DirectoryListAdapter adapter = null;
    private ContactsData directoryData = new ContactsData();
    private String lastsearchstr = "";
    private ListView directoryContactsListView;
    private LinearLayout progressBarWidget;
    private DirectoryContactsManager directoryContactsManager;
    private EditText searchBox;
    private ImageButton searchButton;

    public ContactsFragment() {
        super();
        this.directoryContactsManager = DirectoryContactsManager.getInstance(ClientCommonApplication.getInstance());
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.contact_fragment, container, false);

		/* get the contacts listview */
		directoryContactsListView = (ListView) v.findViewById(R.id.frdirectoryListView);
		directoryContactsListView.setOnItemClickListener(this);
        directoryContactsListView.setDivider(getResources().getDrawable(R.color.listitem_divider_color));
        directoryContactsListView.setDividerHeight(1);
        directoryContactsListView.setCacheColorHint(getResources().getColor(R.color.listview_background));

		/* Initialize the searchbox. */
		initSearchBox(v);

		return v;
	}

	/**
	 * This method initializes the SearchBox Widget.
	 */
	private void initSearchBox(View v) {
		/* initialize the search string box */
		searchBox = (EditText) v.findViewById(R.id.frsearchname);

		/* search button */
		searchButton = (ImageButton) v.findViewById(R.id.frsearchbutton);

		/* progress bar layout */
		progressBarWidget = (LinearLayout) v.findViewById(R.id.frsearchprogressbarwidget);

		// Runs once with the box's current text so the list is filled before any typing.
		search();

		/* search again whenever the text changes */
		TextWatcher mSendtoTextEditorWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				search();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		/* Capture the search button from the soft keyboard. */
		searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Every text change calls search(), so a directory search may start per keystroke.
		searchBox.addTextChangedListener(mSendtoTextEditorWatcher);

		/* handle the search action from the keyboard */
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// IME_NULL is what an enter key reports, so hardware enter also triggers the
				// search.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
					searchBox.clearFocus();
					hideKeyboard();
					search();
					handled = true;
				}
				return handled;
			}
		});

		/* add listener on search button */
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				search();
			}
		});
	}

	/**
	 * Method to set the data into the adapter and create the adapter on reception of the data.
	 * 
	 * @param searchStr
	 */
	private void showList(String searchStr) {

		// directoryData holds the local contacts plus any enterprise results accepted for the
		// current string.
		ArrayList<ContactInfo> alldata = directoryData.getAllContacts();
		/* Create new Adapter and add to listview */
		if(isParentActivityAlive()) {
		    adapter = new DirectoryListAdapter(getActivity(), alldata,searchStr);
		    directoryContactsListView.setAdapter(adapter);
            if(alldata != null && alldata.size() == 0){
            }
        }
	}

	/**
	 * This method searches the local contacts and starts the directory search.
	 */
	private void search() {
		String searchStr = searchBox.getText().toString().trim();
		/* If the string entered is the same non-empty string as last time,
		 * do not reinitiate the search, just show the existing list;
		 * otherwise search for the entered string.
		 * */
		if (!lastsearchstr.equals(searchStr) || TextUtils.isEmpty(searchStr)) {
			lastsearchstr = searchStr;
			/* clear the already received directoryData content if any from previous search */
			directoryData.clearEnterpriseContacts();
			// Local results are replaced at once; enterprise results come later through
			// onSearchCompleted.
			directoryData.setLocalContacts(directoryContactsManager.populateLocalContacts(searchStr));

			// The local list is shown before the directory search starts, so it appears without
			// waiting.
			showList(searchStr);
			/* Setup and do the enterprise search */
			boolean handleBySip = directoryContactsManager.handleDirectorySearch(searchStr,
					this, false);
			/* handle the progress bar if search going on or not */
			if (handleBySip) {
			    showProgressBar();
			} else {
				hideProgressBar();
			}
		} else {
			showList(searchStr);
		}
	}

	/**
	 * To show progress widget in the activity.
	 */
	private void showProgressBar() {
		if(isParentActivityAlive()) {
		    // Posted to the UI thread so callers on any thread can use it.
		    getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBarWidget.setVisibility(View.VISIBLE);
                }
            });
		}
	}

	/**
	 * To hide progress widget in the activity.
	 */
	private void hideProgressBar() {
		if(isParentActivityAlive()) {
		    getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBarWidget.setVisibility(View.GONE);
                }
            });
		}
	}
	private boolean isParentActivityAlive() {
	    return getActivity() != null && !getActivity().isFinishing();
	}
	/**
	 * Hides the soft keyboard of the search box.
	 */
	private void hideKeyboard() {
		if (isParentActivityAlive()) {
			ContextUtils.hideSoftInput(getActivity(), searchBox);
		}
	}

	@Override
	public void onSearchCompleted(final ArrayList<ContactInfo> searchResult,
			final String searchString) {
	    if(isParentActivityAlive()) {
	        getActivity().runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                /* Remove the progressbar if the search is completed. */
	                progressBarWidget.setVisibility(View.GONE);
	    
	                // Results for an older query are dropped. A result is applied only if its
	                // string still matches the trimmed box text, ignoring case.
	                if (searchString.equalsIgnoreCase(searchBox.getText().toString().trim())) {
	                    if(searchResult != null) {
	                        // A null result leaves the enterprise list as cleared when the search
	                        // started, but the list is still redrawn.
	                        directoryData.setEnterpriseContacts(searchResult);
	                    }
	                    showList(searchString);
	                }
	            }
	        });
	    }
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Object item = adapterView.getItemAtPosition(position);
		hideKeyboard();
		// Rows that are not ContactInfo are ignored.
		if (item instanceof ContactInfo) {
			ContactInfo contactDetails = (ContactInfo) item;
			String sipUri = contactDetails.getDefaultNumber();
			
			if (!TextUtils.isEmpty(sipUri)) {
	        	((ContactChooserListener)getActivity()).onContactNumberChosen(sipUri);
			} else {
				BackgroundToast.show(this.getActivity(), getString(R.string.no_number));
			}
		}
	}
}
