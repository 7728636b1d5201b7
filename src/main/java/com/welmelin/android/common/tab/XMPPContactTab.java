/*
 * A tab view that shows either the buddy list (XMPP or SIP SIMPLE contacts) or a directory search
 * panel, toggled by showBuddies and showDirectory. The constructor inflates the layout and wires
 * the list, search field and button listeners; onInitData then stores the feedback listener and
 * creates directoryData. Typing runs search, which shows local matches at once and may start a
 * directory search whose results return through onSearchCompleted on the UI handler. Long-press
 * menus are built per row type, and onContextMenuItemSelected dispatches them based on which list
 * is currently visible.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.contacts.ContactInfo;
import com.belrito.android.common.contacts.ContactsData;
import com.belrito.android.common.contacts.DirectoryContactsManager;
import com.belrito.android.common.contacts.DirectoryContactsSearchListener;
import com.belrito.android.sipsimple.SipSimpleContact;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.adapter.ContactListAdapter;
import com.welmelin.android.common.adapter.DirectoryListAdapter;
import com.welmelin.android.common.bo.XMPPContact;
import com.welmelin.android.common.module.LicenseManager;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact tab showing the buddy list and the directory search.
 */
public class XMPPContactTab extends ContactTabBase implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener,OptionMenuAdapter, TabLanguageSwitchable, IContextMenuItemSelected,DirectoryContactsSearchListener {

	private static final String TAG = Log.getTagUI(XMPPContactTab.class);
	/**
	 * Receives requests to open a contact card or a directory entry; set once in the constructor
	 * and used without a null check.
	 */
	private BelriToContactTab.OnSwitchContactTabEventListener switchListener;
	/**
	 * Set in onInitData; until then onStartChat does nothing.
	 */
	private OnTabFeedBackEventListener feedBacklistener;
	protected ListView contactListView;
	private ListView directoryListView;
	ImageButton mSearchButton;
	EditText searchNameField;
	private ContactListAdapter adapter = null;
	/**
	 * Created on the thread that builds the tab; background callbacks post adapter updates and
	 * search results through it so views are touched on that thread.
	 */
	private Handler uiHandler = new Handler();
	private DirectoryListAdapter directoryListAdapter=null;
	/**
	 * Null until onInitData or showDirectory creates it; search and onSearchCompleted use it
	 * without a null check, so one of those must run first.
	 */
	private ContactsData directoryData = null;
	TextView mSearchingDirectory;
	LinearLayout progressBarWidget;
	/**
	 * Lock that keeps concurrent refreshContactList calls from both creating an adapter.
	 */
	private Object contactMutex = new Object();
	/**
	 * Last trimmed query that actually ran; search compares against it to skip repeated work, and
	 * showDirectory writes it back into the field.
	 */
	private String lastsearchstr = "";
	TextView mSearchNoMatch;
	/**
	 * Read by showList: 1 shows enterprise results, 2 local results, any other value all contacts.
	 */
	int currentFilter=0;
	private DirectoryContactsManager directoryContactsManager= DirectoryContactsManager.getInstance(ClientCommonApplication.getInstance());

	/**
	 * Inflation happens here, so every control field is set before any other method of the tab can
	 * run.
	 */
	public XMPPContactTab(Context context, BelriToContactTab.OnSwitchContactTabEventListener listener) {
		super(context);
		Log.i(TAG,"XMPPContactTab()#");
		switchListener = listener;
		initView();
	}

	@Override
	protected int onGetLayoutResId() {
		return R.layout.contactnogroup;
	}
	
  /**
   * The layout is inflated straight into this view (attach to root), and only then can
   * onInitControls find the child views by id; reversing the two calls would leave every control
   * null.
   */
  private void initView() {
	  Log.started(TAG, "initView()#started");
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final int layoutRes = this.onGetLayoutResId();
        li.inflate(layoutRes, this, true);
        this.onInitControls();
        Log.finished(TAG, "initView()#finished");
    }

	/**
	 * An ExtendedContact with a negative id is treated as still being added; the user gets a
	 * toast, but the card is opened anyway.
	 */
	private void viewContactDetail(Contact contact) {
		if (contact instanceof ExtendedContact && contact.getId()<0) {
			Toast.makeText(this.getContext(), R.string.adding_contact_in_progress, Toast.LENGTH_LONG).show();
		}
		switchListener.onSwitchContactCardTab(this, contact);
	}

	/**
	 * Only ExtendedContact is handled; other types are ignored. The flag is flipped, the favorites
	 * group is changed to match the old state (true means remove, false means add), the edited
	 * group is sent with editGroup, and listeners are notified. Example: a favorite contact
	 * becomes false and is removed from the group.
	 */
	private void switchContactFavorite(Contact contact) {
		if (contact instanceof ExtendedContact) {
			ExtendedContact extContact = (ExtendedContact) contact;
			Addressbook addressbook = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook();
			Group favorites = addressbook.getFavorites();
			boolean favorite = extContact.isFavorite();
			extContact.setFavorite(!favorite);
			if (favorite) {
				favorites.removeContact(extContact);
			} else {
				favorites.addContact(extContact);
			}
			ClientCommonApplication.getInstance().getXmppManager().editGroup(favorites, addressbook);
			ClientCommonApplication.getInstance().getXmppContactManager().notifyContactDataChanged();
		}
	}

	/**
	 * Picks the chat kind by contact type. An ExtendedContact is mapped to an XMPP contact through
	 * its first JID; with no JID, or no match in the contact manager, no chat is started.
	 */
	@Override
	protected void onStartChat(Contact contact) {
		if (feedBacklistener!=null) {
			if (contact instanceof XMPPContact) {
				feedBacklistener.onCreateChat(this, contact);
			} else if (contact instanceof SipSimpleContact) {
				feedBacklistener.onCreateSipSimpleChat(this, contact);
			} else if (contact instanceof ExtendedContact){
				XMPPContact xmppContact = null;
				if (!((ExtendedContact)contact).getJidList().isEmpty()) {
					xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(((ExtendedContact)contact).getJidList().get(0));
				}
				if (xmppContact != null) {
					feedBacklistener.onCreateChat(this, xmppContact);
				}
			}				
		}
	}

	@Override
	protected void onInitControls() {
		Log.started(TAG,"onInitControls()#started");
		contactListView = (ListView) findViewById(R.id.contactListView);
		contactListView.setOnCreateContextMenuListener(this);
		contactListView.setOnItemClickListener(this);
		directoryListView = (ListView) findViewById(R.id.directoryListView);
		directoryListView.setOnCreateContextMenuListener(this);
		// Directory rows hide the keyboard before opening the directory entry tab, so the keyboard
		// does not stay over the new tab.
		directoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				searchNameField.clearFocus();
				ContextUtils.hideSoftInput(getContext(), searchNameField);
				ContactInfo listDataEntry = (ContactInfo) adapter.getItemAtPosition(position);
				if (listDataEntry != null) {
					switchListener.onSwitchDirectoryContactTab(XMPPContactTab.this, listDataEntry);
				}
			}
		});
		mSearchingDirectory = (TextView) this.findViewById(R.id.searchingdirectory);
        mSearchNoMatch = (TextView) this.findViewById(R.id.directoryNoMatch);
        TextWatcher mSendtoTextEditorWatcher = new TextWatcher() {

           public void beforeTextChanged(CharSequence s, int start, int count, int after) {
           }

           // Each edit runs a non-forced search; search itself skips the work when the trimmed
           // text has not changed.
           public void onTextChanged(CharSequence s, int start, int before, int count) {
        	   search(false);
           }

           public void afterTextChanged(Editable s) {
           }
        };
        searchNameField = (EditText) this.findViewById(R.id.search_name_field);
        searchNameField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchNameField.addTextChangedListener(mSendtoTextEditorWatcher);
        searchNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // IME_NULL is the action id sent for the Enter key, so Enter behaves like the
                // search action and forces a search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                	||	actionId == EditorInfo.IME_NULL) {
                	 searchNameField.clearFocus();
                	 ContextUtils.hideSoftInput(getContext(), searchNameField);
                	 search(true);
                     handled = true;
                }
                return handled;
            }
        });
        mSearchButton = (ImageButton) findViewById(R.id.searchbutton);
        // The button forces a search even if the query equals the last one, which re-runs the
        // directory lookup.
        mSearchButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				searchNameField.clearFocus();
				ContextUtils.hideSoftInput(getContext(), searchNameField);
		        search(true);
				
			}
        	
        });
        progressBarWidget = (LinearLayout) findViewById(R.id.searchprogressbarwidget);
        // Kept hidden until search reports that a directory search has started.
        progressBarWidget.setVisibility(View.GONE);

		Log.finished(TAG,"onInitControls()#finished");
	}

	/**
	 * Dropping the adapter makes the next refreshContactList build and attach a fresh one instead
	 * of updating the old one.
	 */
	public void onClear() {
		Log.started(TAG,"onClear()#started");
		super.onClear();
		adapter = null;
		contactListView.setAdapter(adapter);
		Log.finished(TAG,"onClear()#finished");
	}

	public void onInitData(OnTabFeedBackEventListener listener) {
		Log.started(TAG,"onInitData()#started   listener="+listener);
		super.onInitData(listener);
		feedBacklistener=listener;
		this.contactHandler.sendEmptyMessageDelayed(1, 100);
		// Created here so that search and onSearchCompleted have a data holder to fill.
		directoryData = new ContactsData();
		Log.finished(TAG,"onInitData()#finished");
	}

	public boolean onKeyback() {
		Log.started(TAG,"onKeyback()#started");
		return false;
	}

	/**
	 * The source depends on the SIP SIMPLE flag; in SIP SIMPLE mode no favorites group is passed.
	 * The first call creates and attaches the adapter on the calling thread, and later calls post
	 * an update to the UI handler.
	 */
	protected void refreshContactList() {
		Log.started(TAG,"refreshContactList()#started");
		synchronized (contactMutex) {
			final List<Contact> contacts;
			final Group favorites;
			if (ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
				contacts = ClientCommonApplication.getInstance().getSipSimpleManager().getSipSimpleContacts();
				favorites = null;
			} else {
				contacts = ClientCommonApplication.getInstance().getXmppContactManager().getContacts();
				favorites = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getFavorites();
			}
			if (adapter == null) {
				adapter = new ContactListAdapter(getContext(), contacts, favorites);
				contactListView.setAdapter(adapter);
			} else {
				uiHandler.post(new Runnable() {
					public void run() {
						// Checked again inside the runnable because onClear can null the adapter
						// between the post and the run.
						if (adapter != null) {
							adapter.updateContacts(contacts, favorites);
						}
					}
				});
			}
		}
		Log.finished(TAG,"refreshContactList()#finished");
	}


	/**
	 * Menus are built only for rows of the two lists; contact-list rows that are not Contact
	 * objects (for example String rows) get no menu.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn) {
		Log.started(TAG,"onCreateContextMenu()#started");
		Object obj;
		if (v==contactListView && menuInfoIn instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
			obj = contactListView.getItemAtPosition(info.position);
			if (!(obj instanceof Contact)) {
				return;
			}
			Log.v(TAG,"onCreateContextMenu contact="+((Contact)obj).getUri());
			Contact contact = (Contact)obj;
			if (contact != null) {
				onCreateContactContextMenu(menu, contact);
			}
		} else if (v==directoryListView && menuInfoIn instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
			ContactInfo entry = (ContactInfo) directoryListView.getItemAtPosition(info.position);
			Log.v(TAG,"onCreateContextMenu directoryListView");
			if (entry != null) {
				onCreateSearchContextMenu(menu, entry);
			}
		}
		Log.finished(TAG,"onCreateContextMenu()#finished");
	}

	private void  onCreateSearchContextMenu(ContextMenu menu, ContactInfo entry){
		Log.started(TAG,"onCreateSearchContextMenu()#started");
		menu.setHeaderTitle(entry.getDisplayName());
		// The call, video call and contact card ids are shared with the contact menu.
		// onSelectSearchResultMenuItem reads them for directory rows.
		menu.add(0, CONTACT_COMMAND_CALL, 0, R.string.contextmenu_voicecall);
		if (UCSharedPreference.isVideocallEnabled()) {
			menu.add(0, CONTACT_COMMAND_VIDEO_CALL, 0, R.string.contextmenu_videocall);
		}
		menu.add(0, CONTACT_COMMAND_CONTACT_CARD, 0, R.string.contextmenu_contactcard);
		Log.finished(TAG,"onCreateSearchContextMenu()#finished");
	}
	
	/**
	 * Always returns true, even for ids it does not handle. Voice calls use the outgoing-call
	 * option from the call settings; both call kinds dial the entry's default number.
	 */
	public boolean onSelectSearchResultMenuItem(MenuItem item, ContactInfo entry) {
		Log.started(TAG,"onSelectSearchResultMenuItem()#started");
		CallHelper helper = new CallHelper(this.getContext());
		switch (item.getItemId()) {
			case CONTACT_COMMAND_CALL:
				int calloption = CallSettings.getInstance(this.getContext()).getOutgoingCallOption();
				helper.makeVoiceCall(entry.getDefaultNumber(), calloption);
				break;
			case CONTACT_COMMAND_VIDEO_CALL:
				helper.makeVideoCall(entry.getDefaultNumber());
				break;
			case CONTACT_COMMAND_CONTACT_CARD:
				switchListener.onSwitchDirectoryContactTab(this, entry);
				break;
			default:
				break;
		}
		return true;
	}
	/**
	 * Call items are added only when a number exists. For an ExtendedContact the number is the
	 * priority number, and video is enabled only if it has a SIP phone or a conference number. For
	 * other contacts the SIP URI is used, so the video item is always enabled when shown.
	 */
	protected void onCreateContactContextMenu(ContextMenu menu, Contact contact) {
		Log.started(TAG,"onCreateContactContextMenu()#started   contact="+contact);
		menu.setHeaderTitle(contact.getDisplayName());
		String number;
		boolean haveNumber;
		if (contact instanceof ExtendedContact) {
			ExtendedContact extContact = (ExtendedContact)contact;
			number = extContact.getPriorityNumber();
			haveNumber = !TextUtils.isEmpty(number);
			if (haveNumber) {
				menu.add(0, CONTACT_COMMAND_CALL, 0, R.string.contextmenu_voicecall);
				if (UCSharedPreference.isVideocallEnabled()) {
					haveNumber = !extContact.getSipPhoneList().isEmpty() || !extContact.getConfNumberList().isEmpty();
					menu.add(0, CONTACT_COMMAND_VIDEO_CALL, 0, R.string.contextmenu_videocall).setEnabled(haveNumber);
				}

			}
		} else {
			number = contact.getSipUri();
			haveNumber = !TextUtils.isEmpty(number);
			if (haveNumber) {
				menu.add(0, CONTACT_COMMAND_CALL, 0, R.string.contextmenu_voicecall);
				if (UCSharedPreference.isVideocallEnabled()) {
					menu.add(0, CONTACT_COMMAND_VIDEO_CALL, 0, R.string.contextmenu_videocall).setEnabled(haveNumber);
				}
			}
		}
		// Chat, subscription, favorites and contact card items appear only with a chat license.
		// Delete is always added.
		if (LicenseManager.getInstance().isChatLicensed()) {
			if (contact instanceof XMPPContact) {
				menu.add(0, CONTACT_COMMAND_CHAT, 0, R.string.contextmenu_chat);
				menu.add(0, CONTACT_COMMAND_CONTACT_CARD, 0, R.string.contextmenu_contactcard);
				XMPPContact xmppContact = (XMPPContact) contact;
				int id;
				int resId;
				if (xmppContact.isSubscribed()) {
					id = CONTACT_COMMAND_UNSUBSCRIBE;
					resId = R.string.contextmenu_unsubscribe;
				} else {
					id = CONTACT_COMMAND_SUBSCRIBE;
					resId = R.string.contextmenu_subscribe;
				}
				// The item offered is the opposite of the current subscription.
				menu.add(0, id, 0, resId);
			} else if (contact instanceof SipSimpleContact) {
				menu.add(0, CONTACT_COMMAND_CHAT, 0, R.string.contextmenu_chat);
				menu.add(0, CONTACT_COMMAND_CONTACT_CARD, 0, R.string.contextmenu_contactcard);
			} else if (contact instanceof ExtendedContact) {
				// For an ExtendedContact, chat and subscription items depend on resolving its
				// first JID to an XMPP contact, just as onStartChat and onSelectContactMenuItem
				// resolve it.
				ExtendedContact extContact = (ExtendedContact) contact;
				if (extContact.isFavorite()) {
					menu.add(0, CONTACT_COMMAND_REMOVE_FAVORITE, 0, R.string.remove_from_favorites);
				} else {
					menu.add(0, CONTACT_COMMAND_ADD_FAVORITE, 0, R.string.add_to_favorites);
				}
				XMPPContact xmppContact = null;
            	List<String> jids = extContact.getJidList();
            	if (jids.size() > 0) {
            		String jid = jids.get(0);
            		xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jid);
            	}
            	if (xmppContact != null) {
					menu.add(0, CONTACT_COMMAND_CHAT, 0, R.string.contextmenu_chat);
					int id;
					int resId;
					if (xmppContact.isSubscribed()) {
						id = CONTACT_COMMAND_UNSUBSCRIBE;
						resId = R.string.contextmenu_unsubscribe;
					} else {
						id = CONTACT_COMMAND_SUBSCRIBE;
						resId = R.string.contextmenu_subscribe;
					}
					menu.add(0, id, 0, resId);
            	}
				menu.add(0, CONTACT_COMMAND_CONTACT_CARD, 0, R.string.contextmenu_contactcard);
			}
		}
		menu.add(0, CONTACT_COMMAND_REMOVE, 0, R.string.contextmenu_deletecontact);
		Log.finished(TAG,"onCreateContactContextMenu()#finished");
	}

	/**
	 * For an ExtendedContact, subscribe and unsubscribe act on the XMPP contact found through its
	 * first JID, and nothing happens if none is found. For other types the break inside the if is
	 * skipped, so the case falls through and the command acts on the contact itself.
	 */
	private void onSelectContactMenuItem(MenuItem item, Contact contact) {
		Log.started(TAG,"onSelectContactMenuItem()#started   contact="+contact);
		switch (item.getItemId()) {
			case CONTACT_COMMAND_SUBSCRIBE:
			case CONTACT_COMMAND_UNSUBSCRIBE:
	    		if (contact instanceof ExtendedContact) {
	            	XMPPContact xmppContact = null;
	            	ExtendedContact extContact = (ExtendedContact)contact;
	            	List<String> jids = extContact.getJidList();
	            	if (jids.size() > 0) {  
	            		String jid = jids.get(0);
	            		xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jid);
	            	}
	            	if (xmppContact != null) {
	            		onContactCommand(xmppContact, item.getItemId());
	            	}
	            	break;
	    		}
			case CONTACT_COMMAND_CALL:
			case CONTACT_COMMAND_CHAT:
			case CONTACT_COMMAND_REMOVE:
			case CONTACT_COMMAND_VIDEO_CALL:
				onContactCommand(contact, item.getItemId());
				break;
			case CONTACT_COMMAND_CONTACT_CARD:
				viewContactDetail(contact);
				break;
			case CONTACT_COMMAND_ADD_FAVORITE:
			case CONTACT_COMMAND_REMOVE_FAVORITE:
				switchContactFavorite(contact);
				break;
			default:
				break;
		}
		Log.finished(TAG,"onSelectContactMenuItem()#finished   contact="+contact);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.started(TAG,"onItemClick()#started");
		Object obj = parent.getItemAtPosition(position);
		// String rows are not contacts and are ignored.
		if (obj instanceof String) {
			return;
		}
		Contact contact = (Contact) obj;
		if(contact != null){
			searchNameField.clearFocus();
			ContextUtils.hideSoftInput(getContext(), searchNameField);
			viewContactDetail(contact);
		}
		Log.finished(TAG,"onItemClick()#finished");
	}

    /**
     * Takes effect on the next showList call, for example through the next search.
     */
    public void setFilter(int currentFilter) {
		this.currentFilter=currentFilter;
	}
    /**
     * The lists are swapped only when the contact list is hidden, so calling this twice does no
     * extra view work.
     */
    public void showBuddies(){
    	searchNameField.clearFocus();
        ContextUtils.hideSoftInput(getContext(), searchNameField);
    	searchNameField.setVisibility(View.GONE);
    	mSearchButton.setVisibility(View.GONE);
    	progressBarWidget.setVisibility(View.GONE);
    	if (contactListView.getVisibility()!=View.VISIBLE){
    		contactListView.setVisibility(View.VISIBLE);
        	directoryListView.setVisibility(View.GONE);
        	mSearchNoMatch.setVisibility(View.GONE);
    	}
    }
    
    /**
     * When the directory is already visible, the last query is written back into the field, which
     * also fires the text watcher. When switching to it, the lists are swapped and directoryData
     * is created if missing. A non-forced search always follows, and with an empty query it always
     * runs in full.
     */
    public void showDirectory(){
    	searchNameField.clearFocus();
        ContextUtils.hideSoftInput(getContext(), searchNameField);
    	searchNameField.setVisibility(View.VISIBLE);
    	mSearchButton.setVisibility(View.VISIBLE);
    	if(directoryListView.getVisibility()!=View.VISIBLE){
    		contactListView.setVisibility(View.GONE);
    		directoryListView.setVisibility(View.VISIBLE);
    		if(directoryData==null) directoryData = new ContactsData();
    	}else searchNameField.setText(lastsearchstr);
    	search(false);
    }

    /**
     * Always returns true. The menu is inflated only when XMPP or SIP SIMPLE is enabled. Add
     * contact is disabled when the XMPP parameters are unconfirmed and SIP SIMPLE is off. The
     * manage group item is always removed.
     */
    public boolean onPrepareOptionsMenu(Activity activity, Menu menu){
    	Log.started(TAG,"onPrepareOptionsMenu()#started");
           
           boolean haveXmpp = ClientCommonApplication.getInstance().isXmppEnabled();
           if (haveXmpp || ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
               MenuInflater inflater = activity.getMenuInflater();
               inflater.inflate(R.menu.contacts_menu, menu);
                           
               MenuItem item = menu.findItem(R.id.addcontact);
               if (item != null){
                  if( ClientCommonApplication.getInstance().getXmppManager().hasConfirmedParams() == false && ClientCommonApplication.getInstance().isSipSimpleEnabled()==false){
                       item.setEnabled(false);
                   }
               }
               
               MenuItem menuItem = menu.findItem(R.id.managegroup);
               if(menuItem != null){
                   menu.removeItem(R.id.managegroup);
               }
           }
           return true;
       }
    
    /**
     * Opens the add-contact screen only if XMPP or SIP SIMPLE is enabled; it always returns false.
     */
    public boolean onOptionsItemSelected(Activity activity, MenuItem item){
       Log.started(TAG,"onOptionsItemSelected()#started");
       if (item.getItemId() == R.id.addcontact){
           boolean haveXmpp = ClientCommonApplication.getInstance().isXmppEnabled();
           if (haveXmpp || ClientCommonApplication.getInstance().isSipSimpleEnabled()){
               Intent intent = new Intent(getContext(), ContactAddActivity.class);
               getContext().startActivity(intent);
           }
       }
       return false;
    }
    
    /**
     * A new adapter is built on every call, using the list selected by currentFilter; a missing
     * list becomes an empty one.
     */
    private void showList(String searchString){
    	ArrayList<com.belrito.android.common.contacts.ContactInfo> listToShow=null;
    	if(directoryData!=null){
    		if(currentFilter==1) listToShow=directoryData.getEnterpriseContacts();
    		else if(currentFilter==2) listToShow=directoryData.getLocalContacts();
    		else listToShow=directoryData.getAllContacts();
    	}
    	if(listToShow==null) listToShow=new ArrayList<com.belrito.android.common.contacts.ContactInfo>();
    	directoryListAdapter=new DirectoryListAdapter(getContext(),listToShow,searchString);
    	directoryListView.setAdapter(directoryListAdapter);
    	// For an empty list the no-match view is shown. Its text changes to no_match only for a
    	// non-empty query, so an empty query keeps the text it had before, such as the
    	// begin_search text set in onLanguageSwitched.
    	if(listToShow==null||listToShow.size()==0){
	    	if(searchString!=null && !StringUtils.isEmpty(searchString)) mSearchNoMatch.setText(getContext().getString(R.string.no_match));
	    	mSearchNoMatch.setVisibility(View.VISIBLE);
    	}else mSearchNoMatch.setVisibility(View.GONE);
    }
     

    /**
     * Runs on the UI handler. Results are applied only if the query still equals the field text
     * (trimmed, ignoring case). Example: results for "ann" that arrive after the user typed "anna"
     * are dropped, but the progress bar is still hidden.
     */
    public void onSearchCompleted(final ArrayList<com.belrito.android.common.contacts.ContactInfo> searchResult,final  String searchString) {
    	uiHandler.post(new Runnable() {
			@Override
			public void run() {
		    	progressBarWidget.setVisibility(View.GONE);
		    	if(searchString.equalsIgnoreCase(searchNameField.getText().toString().trim())){
					// A null result counts as a failed search. The toast is shown, but showList
					// still runs, so any local matches remain visible.
					if(searchResult!=null){
						directoryData.setEnterpriseContacts(searchResult);
						directoryData.sortEntContacts();
					}else Toast.makeText(XMPPContactTab.this.getContext(), R.string.search_failed, Toast.LENGTH_SHORT).show();
					showList(searchString);	
				}
			}
    	});
    }

	/**
	 * Resets the no-match text to the begin-search prompt, even if a no-match message was showing,
	 * and redraws both lists with the new language.
	 */
	public void onLanguageSwitched() {
		searchNameField.setHint(R.string.contact_search_hint);
		mSearchingDirectory.setText(R.string.searchingdirectory);
		mSearchNoMatch.setText(R.string.begin_search);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (this.directoryListAdapter!=null){
			directoryListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The target list is chosen by which one is visible, not by which view opened the menu.
	 * Returns true whenever the menu has adapter row info, even if neither list is visible.
	 */
	public boolean onContextMenuItemSelected(MenuItem item) {
		// Hide software keyboard.
		InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService(
	      Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(searchNameField.getWindowToken(), 0);
		ContextMenu.ContextMenuInfo menuIn = item.getMenuInfo();
		
		if (menuIn instanceof AdapterView.AdapterContextMenuInfo ) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuIn;
			if (contactListView.getVisibility() == View.VISIBLE) {
				Contact contact = (Contact) contactListView.getItemAtPosition(info.position);
				Log.v(TAG,"onSelectContextMenuItem contact=" + contact.getUri());
				onSelectContactMenuItem(item, contact);
			} else if (directoryListView.getVisibility() == View.VISIBLE){
				Log.v(TAG,"onSelectContextMenuItem directoryListView" );
                ContactInfo entry = (ContactInfo) directoryListView.getItemAtPosition(info.position);	
                onSelectSearchResultMenuItem(item,entry);  
		    }
			return true;
		}
		return false;
	}
	
	/**
	 * The query runs in full when it differs from lastsearchstr, is empty, or is forced; otherwise
	 * only the list is redrawn. Example: last query "bob", field "bob", not forced, so only
	 * showList runs. A full run clears old enterprise results, fills local matches, shows them,
	 * and displays the progress bar only if handleDirectorySearch returns true.
	 */
	private void search(boolean forceSearch){
		String searchStr=searchNameField.getText().toString().trim();
		if(!lastsearchstr.equals(searchStr) || TextUtils.isEmpty(searchStr) || forceSearch){
			this.lastsearchstr=searchStr;
			directoryData.clearEnterpriseContacts();
			directoryData.setLocalContacts(directoryContactsManager.populateLocalContacts(searchStr));
			showList(searchStr);
			if(directoryContactsManager.handleDirectorySearch(searchStr,this,forceSearch)) progressBarWidget.setVisibility(View.VISIBLE);
			else progressBarWidget.setVisibility(View.GONE);
		}else showList(searchStr);
	}

}
