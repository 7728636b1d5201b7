/*
 * Adds or edits one contact off the main thread and reports the result through the calling
 * activity. The constructors choose the mode: form values mean an add, and an existing
 * ExtendedContact brings a nonzero id that means an edit. onPreExecute shows a progress dialog.
 * doInBackground builds the contact, fills it from XSI lookups, merges it with the stored entry
 * and pushes the address book. onPostExecute dismisses the dialog and, for adds only, shows the
 * outcome.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.contacts.ContactInfo;
import com.belrito.android.common.contacts.ContactsData;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.module.XMPPContactManager;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.xsi.XsiRequestManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds or updates one contact in the background. Over XMPP it builds an ExtendedContact, merges it
 * with any existing entry and pushes the address book. Over SIP Simple it only adds the JID and
 * name.
 */
public class ContactTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = ContactTask.class.getSimpleName();
    private Activity parent;
    private String jid;
    private String displayName;
    private String homePhone;
    private String conferencePhone;
    private String pin1;
    private String pin2;
    private String webUrl;

    private Group group;
    /**
     * 0 means a new contact. Only the ExtendedContact constructor sets a nonzero id, which makes
     * doInBackground merge by id when no JID is set and keeps onPostExecute silent.
     */
    private int contactID = 0;
    protected ProgressDialog progressDialog;

    /**
     * Only the first JID, the first home number and the first conference number with its two PINs
     * are copied, so later entries of those lists are not carried into the rebuilt contact; group
     * stays null.
     */
    public ContactTask(Activity parent, ExtendedContact extContact) {
        this.parent = parent;
        if (!extContact.getJidList().isEmpty()) {
            this.jid = extContact.getJidList().get(0);
        }
        this.displayName = extContact.getName();
        if (!extContact.getHomePhoneList().isEmpty()) {
            this.homePhone = extContact.getHomePhoneList().get(0).getNumber();
        }
        if (!extContact.getConfNumberList().isEmpty()) {
            Communication conferencePhone = extContact.getConfNumberList().get(0);
            this.conferencePhone = conferencePhone.getNumber();
            this.pin1 = conferencePhone.getPinOne();
            this.pin2 = conferencePhone.getPinTwo();
        }
        this.webUrl = extContact.getWeb();
        contactID = extContact.getId();
    }

    // Contact add
    public ContactTask(Activity parent,
            String jid,
            String displayName,
            String homePhone,
            String conferencePhone,
            String pin1,
            String pin2,
            String webUrl,
            Group group) {
        this.parent = parent;
        this.jid = jid;
        this.group = group;
        this.displayName = displayName;
        this.conferencePhone = conferencePhone;
        this.homePhone = homePhone;
        this.pin1 = pin1;
        this.pin2 = pin2;
        this.webUrl = webUrl;
    }

    /**
     * Without a parent activity no progress dialog is shown and onPostExecute does nothing, so the
     * caller gets no feedback.
     */
    public ContactTask(String jid) {
        this(null,
                jid,
                null,
                null,
                null,
                null,
                null,
                null,
                null);
    }

    public ContactTask(String jid, String displayName) {
        this(null,
                jid,
                displayName,
                null,
                null,
                null,
                null,
                null,
                null);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is skipped when the activity is already finishing, so progressDialog can stay
        // null; onPostExecute checks for that.
        if (parent != null && !parent.isFinishing()) {
            String message = parent.getString(R.string.processing);
            progressDialog = ProgressDialog.show(parent, "", message, true);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // XMPP is used whenever it is connected; SIP Simple only when XMPP is not, and with
        // neither connected the result is false.
        if (app.isXmppConnected()) {
            XMPPContactManager xmppContactManager = app.getXmppContactManager();
            Addressbook addressbook = xmppContactManager.getAddressbook();
            // An empty address book is first filled from the XMPP contacts, so the JID lookup and
            // the later push start from the existing entries.
            if (addressbook.getContactList().isEmpty()) {
                xmppContactManager.initializeAddressBookFromXMPPContacts();
            }

            ExtendedContact newContact = new ExtendedContact();
            if (!TextUtils.isEmpty(displayName)) {
                newContact.setDisplayName(displayName);
            }
            if (!TextUtils.isEmpty(webUrl)) {
                newContact.setWeb(webUrl);
            }

            // load data we need from XsiRequestManager
            XsiRequestManager xsiRequestManager = new XsiRequestManager(app);
            ContactsData contactData;
            // if homePhone is set
            if (!TextUtils.isEmpty(homePhone)) {
                newContact.createHomePhone(homePhone);
                contactData = xsiRequestManager.getContactInfoByNumber(homePhone);
                populateContactFields(newContact, contactData);
            }
            if (!TextUtils.isEmpty(conferencePhone)) {
                newContact.createConfNumber(conferencePhone, pin1, pin2);
                // conferencePhone
                contactData = xsiRequestManager.getContactInfoByNumber(conferencePhone);
                populateContactFields(newContact, contactData);
            }
            // messaging ID
            if (!TextUtils.isEmpty(jid)) {
                newContact.addJid(jid);
                // load data we need from XsiRequestManager
                contactData = xsiRequestManager.getContactInfoByEmail(jid);
                populateContactFields(newContact, contactData);
                // entry-1:search for already exists contact in addressbook
                ArrayList<ExtendedContact> contactsByJid = addressbook.getContactsByJid(jid);
                // When a stored contact already has this JID, the new entry takes the id of the
                // first match and copies the fields this form does not edit, so they survive the
                // update.
                if (contactsByJid != null && contactsByJid.size() > 0) {
                    ExtendedContact extendedContact = contactsByJid.get(0);
                    newContact.setId(contactsByJid.get(0).getId());
                    // keep old props
                    List<Communication> othernumberList = extendedContact.getOthernumberList();
                    for (Communication number : othernumberList) {
                        newContact.addOtherPhone(number);
                    }
                    newContact.setAddress(extendedContact.getAddress());
                    newContact.setType(extendedContact.getType());
                    newContact.setEmail(extendedContact.getEmail());
                    newContact.setDefaultNumber(extendedContact.getDefaultNumber());
                    newContact.setFavorite(extendedContact.isFavorite());
                    newContact.setActive(extendedContact.isActive());
                }
            } // entry-2:update entry with new content according to contactId
            else if (contactID != 0) {
                newContact.setId(contactID);
                ExtendedContact extendedContact = addressbook.getContactById(contactID);
                List<Communication> othernumberList = extendedContact.getOthernumberList();
                for (Communication number : othernumberList) {
                    newContact.addOtherPhone(number);
                }
                newContact.setAddress(extendedContact.getAddress());
                newContact.setType(extendedContact.getType());
                newContact.setEmail(extendedContact.getEmail());
                newContact.setDefaultNumber(extendedContact.getDefaultNumber());
                newContact.setFavorite(extendedContact.isFavorite());
                newContact.setActive(extendedContact.isActive());
            }
            // The local address book is updated and sorted before editExtendedContact sends it,
            // and listeners are notified last, after the list is final.
            addressbook.updateContact(newContact);

            addressbook.sortContacts();
            XmppManager xmppManager = app.getXmppManager();
            xmppManager.editExtendedContact(newContact, addressbook);
            xmppContactManager.notifyContactDataChanged();
            return true;
        } else if (app.isSipSimpleConnected()) {
            Log.d(TAG, jid + " " + displayName);
            // SIP Simple keeps only the JID and display name; the phones, PINs and URL are not
            // passed on.
            app.getSipSimpleManager().addContact(jid, displayName);
            return true;
        }
        return false;
    }

    /**
     * Only the first enterprise match is used. Its names overwrite any set earlier, and its work,
     * mobile and extension numbers are added when non-empty. A null result or an empty match list
     * leaves the contact unchanged.
     */
    public static void populateContactFields(ExtendedContact newContact, ContactsData contactData) {
        // entry-3:add info if an enterprise contact was found
        if (contactData != null) {
            ArrayList<ContactInfo> entContacts = contactData.getEnterpriseContacts();
            if (!entContacts.isEmpty()) {
                ContactInfo info = entContacts.get(0);
                newContact.setFirstName(info.getFirstName());
                newContact.setLastName(info.getLastName());
                // add-1:work tel
                if (!TextUtils.isEmpty(info.getNumber())) {
                    newContact.createWorkPhone(info.getNumber());
                }
                // add-2:mobile tel
                if (!TextUtils.isEmpty(info.getMobile())) {
                    newContact.createMobilePhone(info.getMobile());
                }
                // add-3:extension tel
                if (!TextUtils.isEmpty(info.getExtension())) {
                    newContact.createExtension(info.getExtension());
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (parent != null) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (!isCancelled()) { // Task was not cancelled
                String toastText = "";

                // pick the identifier to show
                if (!TextUtils.isEmpty(jid)) {
                    toastText = jid;
                } else if (!TextUtils.isEmpty(conferencePhone)) {
                    toastText = conferencePhone;
                } else if (!TextUtils.isEmpty(homePhone)) {
                    toastText = homePhone;
                }
                // only report when no existing contact was edited
                if (contactID == 0) {
                    if (result) {
                        // The success toast needs XMPP or SIP Simple to be enabled, but a
                        // successful add finishes the activity either way.
                        if (ClientCommonApplication.getInstance().isXmppEnabled()
                                || ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
                            String contactStr = parent
                                    .getString(R.string.contact_addtrue,
                                            ContactUtils.getContactIndenty(toastText));
                            Toast.makeText(parent, contactStr, Toast.LENGTH_SHORT).show();
                            Log.d(TAG, ContactUtils.getContactIndenty(toastText));
                        }
                        parent.finish();
                    } else {
                        String contactStr = parent.getString(R.string.contact_addfalse,
                                ContactUtils.getContactIndenty(toastText));
                        Toast.makeText(parent, contactStr, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
