/*
 * Shows one ContactInfo as a contact card with voice and video call rows, SMS, add-to-phonebook
 * and add-as-IM-buddy actions. The constructors inflate the directory_contact layout and bind
 * every view field, so the fields are ready before any other call. setContactInfo must be called
 * before onInitData, which reads listDataEntry without a null check and sets avatar, texts and
 * visibility from it. onClick sends each button to CallHelper, ContextUtils, PhoneBookUtils or
 * AddContactTask, which adds the IM id to the XMPP address book or the SIP SIMPLE contacts off the
 * UI thread. onLanguageSwitched re-sets only the fixed labels.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.activity.ContactTask;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.contacts.ContactInfo;
import com.belrito.android.common.contacts.ContactsData;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.ContactAvatarManager;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.module.LicenseManager;
import com.welmelin.android.common.module.XMPPContactManager;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.PhoneBookUtils;
import com.welmelin.android.common.xsi.XsiRequestManager;

import java.util.ArrayList;

/**
 * Displays the directory contact information.
 */
public class DirectoryContactCardTab extends LinearLayout implements TabAdapter, OptionMenuAdapter, View.OnClickListener, 
                                                    TabLanguageSwitchable {

    /***************************************************************************
     * Constants
     **************************************************************************/

    private static final String TAG = "DirectoryContactCardTab";

    /***************************************************************************
     * Member Variables
     **************************************************************************/

    private ContactAvatarManager imageManager;

    /**
     * Constructor context, used for strings and toasts; AddContactTask keeps its own field of the
     * same name.
     */
    private Context mContext;
    /**
     * Contact being shown; stored by setContactInfo and read again on each click, so clicks act on
     * the current entry.
     */
    private ContactInfo listDataEntry;
    private ImageView directoryIcon;
    private TextView nametxt;
    private TextView numberTextView;
    /**
     * Label view whose text is only set again in onLanguageSwitched.
     */
    private TextView mobile_phoneno;
    private TextView mobile_phonelink;
    private TextView extension_phonelink;
    private TextView number_phonelink;

    /**
     * onClick tells the buttons apart by reference comparison, so each button field must hold the
     * exact view that has the listener.
     */
    private Button mobileBtnVoiceCall;
    private Button mobileBtnVideoCall;
    private Button extensionBtnVoiceCall;
    private Button extensionBtnVideoCall;
    private Button numberBtnVoiceCall;
    private Button numberBtnVideoCall;
    private Button sendSmsMmsButton;
    private Button addToContactsButton;
    private Button addToImBuddiesButton;
    private LinearLayout contactcardlayout;
    private View sendSmsMmsLayout;
    private View mobileLayout;
    private View extensionLayout;
    private View numberLayout;
    private View addToContactsLayout;
    private TextView tv_other;
    private TextView tv_sendSmsMms;
    private TextView tv_addToContact;
    private TextView tv_addToImBuddies;

    /***************************************************************************
     * Constructors
     **************************************************************************/

    public DirectoryContactCardTab(Context context, AttributeSet attrs) {
        super(context, attrs);

        Log.i(TAG, "DirectoryContactCardTab()#started");

        mContext = context;
        // Shared avatar loader from the application singleton; onInitData uses it only for local
        // contacts.
        imageManager =  ClientCommonApplication.getInstance().getContactAvatarManager();
        // Binds all view fields; every other method uses them without null checks, so this must
        // finish inside the constructor.
        initView();

        Log.i(TAG, "DirectoryContactCardTab()#finished");
    }

    /**
     * Constructor for creation in code, with the same setup as the XML one.
     */
    public DirectoryContactCardTab(Context context) {
        super(context);

        Log.i(TAG, "DirectoryContactCardTab()#started");

        mContext = context;
        imageManager =  ClientCommonApplication.getInstance().getContactAvatarManager();
        initView();

        Log.i(TAG, "DirectoryContactCardTab()#finished");
    }

    /***************************************************************************
     * Methods
     **************************************************************************/

    public void setContactInfo(ContactInfo dataEntry) {
        Log.i(TAG, "setListDataEntry()#started");

        // Stores the reference only; nothing on screen changes until onInitData runs.
        listDataEntry = dataEntry;

        Log.i(TAG, "setListDataEntry()#finished");
    }

    /**
     * Picks avatar and header rows by contact kind, then fills the phone rows, the IM buddy row
     * and the video buttons; the listener argument is not used.
     */
    @Override
    public void onInitData(OnTabFeedBackEventListener listener) {
        Log.i(TAG, "onInitData()#started");

        // Directory entries get the fixed directory avatar. The ImageView tag holds the number
        // only in the local branch, where imageManager loads the photo; the other branches clear
        // it.
        if (listDataEntry.isDirectory()) {
            numberTextView.setVisibility(View.VISIBLE);
            addToContactsLayout.setVisibility(View.VISIBLE);
            directoryIcon.setTag(null);
            directoryIcon.setImageDrawable(AvatarUtils.getDirectoryAvatarImage());
        } else if (listDataEntry.isLocal()) {
            numberTextView.setVisibility(View.GONE);
            addToContactsLayout.setVisibility(View.GONE);
            String number = listDataEntry.getDefaultNumber();
            directoryIcon.setTag(number);
            imageManager.displayImage(number, directoryIcon);
        } else {
            numberTextView.setVisibility(View.VISIBLE);
            addToContactsLayout.setVisibility(View.VISIBLE);
            directoryIcon.setTag(null);
            directoryIcon.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        }

        // A null or empty name shows as blank text.
        if (TextUtils.isEmpty(listDataEntry.getDisplayName()))
            nametxt.setText("");
        else
            nametxt.setText(listDataEntry.getDisplayName());

        // When mobile, extension and number are all empty, the mobile row is reused to show the
        // no-number string and the SMS row is hidden; the extension and number rows keep whatever
        // visibility they had before.
        if (TextUtils.isEmpty(listDataEntry.getNumber()) && TextUtils.isEmpty(listDataEntry.getMobile()) && TextUtils.isEmpty(listDataEntry.getExtension())) {
            mobileLayout.setVisibility(View.VISIBLE);
            mobile_phonelink.setText(mContext.getString(R.string.no_number));
            sendSmsMmsLayout.setVisibility(View.GONE);
        } else {
            // Otherwise each row shows only when its own value is non-empty, e.g. mobile "555"
            // with an empty extension and number shows just the mobile row.
            sendSmsMmsLayout.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(listDataEntry.getMobile())) {
                mobileLayout.setVisibility(View.GONE);
            } else {
                mobileLayout.setVisibility(View.VISIBLE);
                mobile_phonelink.setText(listDataEntry.getMobile());
            }
            if (TextUtils.isEmpty(listDataEntry.getExtension())) {
                extensionLayout.setVisibility(View.GONE);
            } else {
                extensionLayout.setVisibility(View.VISIBLE);
                extension_phonelink.setText(listDataEntry.getExtension());
            }
            if (TextUtils.isEmpty(listDataEntry.getNumber())) {
                numberLayout.setVisibility(View.GONE);
            } else {
                numberLayout.setVisibility(View.VISIBLE);
                number_phonelink.setText(listDataEntry.getNumber());
            }
        }

        // Looked up on every call instead of being kept in a field.
        LinearLayout addToImBuddiesLayout = (LinearLayout) findViewById(R.id.add_to_im_buddies_layout);
        String impId = listDataEntry.getImpId();
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // The IM buddy row shows only when XMPP or SIP SIMPLE is enabled, the IM id is non-empty
        // and not the literal "Unknown", and the XMPP contact manager has no contact with that id
        // yet.
        if (((app.isXmppEnabled() || app.isSipSimpleEnabled()) && impId != null) && !TextUtils.isEmpty(impId) && !impId.equals("Unknown") && app.getXmppContactManager().findContact(impId) == null) {
            addToImBuddiesLayout.setVisibility(View.VISIBLE);
        } else {
            addToImBuddiesLayout.setVisibility(View.GONE);
        }

        // Video buttons follow the video license alone, whatever numbers are present.
        if (LicenseManager.getInstance().isVideoLicensed()) {
            mobileBtnVideoCall.setVisibility(View.VISIBLE);
            extensionBtnVideoCall.setVisibility(View.VISIBLE);
            numberBtnVideoCall.setVisibility(View.VISIBLE);
        } else {
            mobileBtnVideoCall.setVisibility(View.GONE);
            extensionBtnVideoCall.setVisibility(View.GONE);
            numberBtnVideoCall.setVisibility(View.GONE);
        }

        Log.i(TAG, "onInitData()#finished");
    }

    @Override
    public void onTabSelected() {
    }

    @Override
    public void onTabBeforeSwitched(String newTabName) {
    }

    @Override
    public View getMainView() {
        // The tab is its own root view.
        return this;
    }

    /**
     * Subclasses may return another layout, but it must contain every id looked up in
     * onInitControls, because listeners are attached without null checks.
     */
    protected int onGetLayoutResId() {
        return R.layout.directory_contact;
    }

    /***************************************************************************
     * Helper Methods
     **************************************************************************/

    private void initView() {
        // Initialize
        Log.i(TAG, "initView()#started");

        // Inflate
        LayoutInflater li = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this layout and
        // findViewById on this finds them.
        li.inflate(onGetLayoutResId(), this, true);
        // Must run after inflation, since it looks up the inflated views.
        onInitControls();

        Log.i(TAG, "initView()#finished");
    }

    protected void onInitControls() {
         Log.i(TAG, "onInitControls()#started");
        directoryIcon = (ImageView) findViewById(R.id.directory_icon);
        contactcardlayout = (LinearLayout) findViewById(R.id.directory_contactcard);

        sendSmsMmsLayout = findViewById(R.id.send_sms_mms_layout);
        mobileLayout = findViewById(R.id.mobileLayout);
        extensionLayout = findViewById(R.id.extensionLayout);
        numberLayout = findViewById(R.id.numberLayout);
        addToContactsLayout = findViewById(R.id.add_to_contacts_layout);

        nametxt = (TextView) findViewById(R.id.name);
        numberTextView = (TextView) findViewById(R.id.number_text);
        extension_phonelink = (TextView) findViewById(R.id.extension_phoneno_link);
        number_phonelink = (TextView) findViewById(R.id.number_phoneno_link);
        mobile_phonelink = (TextView) findViewById(R.id.phoneno_link);

        sendSmsMmsButton = (Button) findViewById(R.id.send_sms_mms_button);

        mobileBtnVoiceCall = (Button) findViewById(R.id.voice_call);
        mobileBtnVideoCall = (Button) findViewById(R.id.video_call);
        extensionBtnVoiceCall = (Button) findViewById(R.id.extension_voice_call);
        extensionBtnVideoCall = (Button) findViewById(R.id.extension_video_call);
        numberBtnVoiceCall = (Button) findViewById(R.id.number_voice_call);
        numberBtnVideoCall = (Button) findViewById(R.id.number_video_call);

        addToContactsButton = (Button) findViewById(R.id.addtocontact);
        addToImBuddiesButton = (Button) findViewById(R.id.addtoimbuddies);

         mobile_phoneno = (TextView) findViewById(R.id.phoneno);
         tv_other = (TextView) findViewById(R.id.other);
         tv_sendSmsMms = (TextView) findViewById(R.id.send_sms_mms);
         tv_addToContact = (TextView) findViewById(R.id.add_to_contact);
         tv_addToImBuddies = (TextView) findViewById(R.id.add_to_im_buddies);

        // All action buttons share this view's onClick, which branches on which button was
        // pressed.
        mobileBtnVideoCall.setOnClickListener(this);
        mobileBtnVoiceCall.setOnClickListener(this);
        extensionBtnVoiceCall.setOnClickListener(this);
        extensionBtnVideoCall.setOnClickListener(this);
        numberBtnVoiceCall.setOnClickListener(this);
        numberBtnVideoCall.setOnClickListener(this);
        
        sendSmsMmsButton.setOnClickListener(this);
        addToContactsButton.setOnClickListener(this);
        addToImBuddiesButton.setOnClickListener(this);

        contactcardlayout.setOnClickListener(this);
         Log.i(TAG, "onInitControls()#finished");
    }

    @Override
    public void onClear() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onChangeViewOrientation(int orientation) {

    }

    @Override
    public boolean onKeyback() {

        // Back press is not consumed by this tab.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Activity activity, Menu menu) {

        // The tab adds no option menu items and handles none.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(Activity activity, MenuItem item) {

        return false;
    }

    @Override
    public void onClick(View v) {
        // A CallHelper and the outgoing call option are fetched on every click, including clicks
        // that are not calls.
        CallHelper helper = new CallHelper(getContext());
        // Only voice calls take the configured outgoing call option; video calls pass just the
        // number.
        int callOption = CallSettings.getInstance(getContext()).getOutgoingCallOption();

        if (v == mobileBtnVoiceCall) {
                helper.makeVoiceCall(listDataEntry.getMobile(), callOption);
        } else if (v == extensionBtnVoiceCall) {
                helper.makeVoiceCall(listDataEntry.getExtension(), callOption);       
        } else if (v == numberBtnVoiceCall) {
                helper.makeVoiceCall(listDataEntry.getNumber(), callOption);
        } else if (v == mobileBtnVideoCall) {
                helper.makeVideoCall(listDataEntry.getMobile());
        } else if (v == extensionBtnVideoCall) {
                helper.makeVideoCall(listDataEntry.getExtension());
        } else if (v == numberBtnVideoCall) {
                helper.makeVideoCall(listDataEntry.getNumber());
        } else if (v == sendSmsMmsButton) {
            // SMS and add-to-phonebook use the default number, not the number in a particular row.
            ContextUtils.sendSmsMms(getContext(), listDataEntry.getDefaultNumber());
        } else if (v == addToContactsButton) {
            PhoneBookUtils.addToNativePhonebook(getContext(), listDataEntry.getDefaultNumber(), listDataEntry.getDisplayName());
        } else if (v == addToImBuddiesButton) {
            // Checks the buddy list again at click time; if the contact now exists, a toast names
            // the IM id and no task starts.
            Contact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContact(listDataEntry.getImpId());
            if (contact != null) {
                Toast.makeText(mContext, mContext.getString(R.string.search_exists, listDataEntry.getImpId()), Toast.LENGTH_SHORT).show();
            } else if (ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().canUploadAddressBook() || ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
                new AddContactTask(mContext, listDataEntry.getImpId(), listDataEntry.getDisplayName()).execute();
            }
        }

    }

     /**
      * Adds one IM contact in the background between a blocking progress dialog and a result
      * toast.
      */
     private class AddContactTask extends AsyncTask<Void, Void, Boolean> {
         private Context mContext;
         private String jid;
         private String displayName;
         protected ProgressDialog progressDialog;

         public AddContactTask(Context c, String jid, String displayName) {
             this.mContext = c;
             this.jid = jid;
             this.displayName = displayName;
         }

         @Override
         protected void onPreExecute() {
             super.onPreExecute();
             String message = mContext.getString(R.string.processing);
             // Indeterminate dialog with an empty title; onPostExecute dismisses it.
             progressDialog = ProgressDialog.show(mContext, "", message, true);
         }

         @Override
         protected Boolean doInBackground(Void... params) {
             // Stays false in the SIP SIMPLE branch and when neither connection is up, so in both
             // cases onPostExecute shows the failure toast. The XMPP branch is checked first.
             boolean result = false;
             ClientCommonApplication app = ClientCommonApplication.getInstance();
            if (app.isXmppConnected()) {
                XMPPContactManager xmppContactManager = app.getXmppContactManager();
                com.belrito.xmpp.android.extended.Addressbook addressbook = xmppContactManager.getAddressbook();
                // An empty address book is filled from the XMPP contacts first, so the lookup by
                // id below can find an existing entry.
                if (addressbook.getContactList().isEmpty()) {
                    xmppContactManager.initializeAddressBookFromXMPPContacts();
                }
                ExtendedContact newContact = new ExtendedContact();
                if (!TextUtils.isEmpty(displayName)) {
                    newContact.setDisplayName(displayName);

                }
                XsiRequestManager xsiRequestManager = new XsiRequestManager(app);
                if (!TextUtils.isEmpty(jid)) {
                    newContact.addJid(jid);
                    // Uses the IM id as an e-mail to fetch directory data over XSI and copies
                    // those fields into the new contact.
                    ContactsData contactData = xsiRequestManager.getContactInfoByEmail(jid);
                    ContactTask.populateContactFields(newContact, contactData);

                    // Preserve existing attributes
                    ArrayList<ExtendedContact> contactsByJid = addressbook.getContactsByJid(jid);
                    // If contacts with this id exist, the first one supplies its id, so
                    // updateContact replaces it, and its other numbers, address, type, email,
                    // default number, favorite and active flags are kept.
                    if (contactsByJid != null && contactsByJid.size() > 0) {
                        ExtendedContact oldContact = contactsByJid.get(0);
                        newContact.setId(contactsByJid.get(0).getId());
                        for (com.belrito.xmpp.android.extended.Communication number : oldContact
                                .getOthernumberList()) {
                            newContact.addOtherPhone(number);
                        }
                        newContact.setAddress(oldContact.getAddress());
                        newContact.setType(oldContact.getType());
                        newContact.setEmail(oldContact.getEmail());
                        newContact.setDefaultNumber(oldContact.getDefaultNumber());
                        newContact.setFavorite(oldContact.isFavorite());
                        newContact.setActive(oldContact.isActive());
                    }
                }
                // The local address book is updated and sorted before the edit is sent through the
                // XMPP manager, and only then are listeners told the data changed.
                addressbook.updateContact(newContact);
                addressbook.sortContacts();
                XmppManager xmppManager = app.getXmppManager();
                xmppManager.editExtendedContact(newContact, addressbook);
                xmppContactManager.notifyContactDataChanged();
                result =  true;
            } else if (app.isSipSimpleConnected()) {
                Log.d(TAG, jid + " " + displayName);
                app.getSipSimpleManager().addContact(jid, displayName);
            }
             return result;
         }

         @Override
         protected void onPostExecute(Boolean result) {
             if (progressDialog != null) {
                 progressDialog.dismiss();
             }
             // No toast after cancellation, but the dialog is still dismissed above.
             if (!isCancelled()) {
                 if (result) {
                     Toast.makeText(mContext, mContext.getString(R.string.contact_addtrue, displayName), Toast.LENGTH_SHORT).show();
                 } else {
                     // The failure text names the contact by an identity derived from the IM id,
                     // not by display name.
                     Toast.makeText(mContext, mContext.getString(R.string.contact_addfalse, ContactUtils.getContactIndenty(jid)), Toast.LENGTH_SHORT).show();
                 }
 
             }
         }
     }

    @Override
    public void onLanguageSwitched() {
        mobile_phoneno.setText(R.string.phone_number);
        tv_other.setText(R.string.other_separator);
        tv_sendSmsMms.setText(R.string.send_sms_mms);
        tv_addToContact.setText(R.string.btn_search_addcontact);
        tv_addToImBuddies.setText(R.string.btn_search_addimbuddies);
    }

}
