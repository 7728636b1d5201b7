/*
 * Keeps the XMPP roster in a map keyed by bare JID and a sorted list holding the same contact
 * objects, and keeps an address book in step with that roster. Roster loads and updates, presence
 * stanzas and address book loads change these structures under one mutex, and most of them notify
 * listeners after releasing it. Contacts first seen through presence are marked temporary until a
 * roster entry for them arrives. Address book entries are built from roster contacts, vCards and
 * XSI directory data, and when the book allows uploading, edits are sent back to the server
 * through the XMPP manager.
 */
package com.welmelin.android.common.module;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.contacts.ContactInfo;
import com.belrito.android.common.contacts.ContactsData;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.GeoLocation;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.xmpp.android.core.XMPPVCard;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.belrito.xmpp.android.database.DBContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.bo.XMPPContact;
import com.welmelin.android.common.chat.MockMSRPChatManager;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.StatusUtils;
import com.welmelin.android.common.xsi.XsiRequestManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;

public class XMPPContactManager {

    private static final String TAG = Log.getTagClient(XMPPContactManager.class);

    /**
     * Roster contacts keyed by bare JID, holding the same objects as the contacts list; values are
     * cast to XMPPContact when read.
     */
    protected final Map<String, Contact> contactsMap = Collections.synchronizedMap(new HashMap<String, Contact>());
    /**
     * Holds the same contacts as the map, kept in Contact's natural order by re-sorting after each
     * change.
     */
    protected final List<Contact> contacts = Collections.synchronizedList(new ArrayList<Contact>());

    /**
     * Told about list-wide changes and address book loads; the notifiers iterate over a copy, so a
     * listener may unregister during its own callback.
     */
    protected final List<OnContactDataChangedEventListener> modificationListeners = Collections
            .synchronizedList(new ArrayList<OnContactDataChangedEventListener>());

    /**
     * Told about the single contact whose presence or vCard changed.
     */
    protected final List<OnContactChangedEventListener> contactChangedListeners = Collections
            .synchronizedList(new ArrayList<OnContactChangedEventListener>());

    /**
     * Guards compound changes across the map, the list and the address book; each collection is
     * synchronized on its own, but only this lock keeps them consistent with each other.
     */
    private Object contactMutex = new Object();
    /**
     * Taken from the application when the manager is constructed, so the application must already
     * hold its XMPP manager by then.
     */
    private XmppManager xmppManager = ClientCommonApplication.getInstance().getXmppManager();
    /**
     * Starts empty, and roster-driven additions to it are skipped while it stays empty;
     * loadAddressbook and clearAll replace it.
     */
    private Addressbook addressbook = new Addressbook();

    public XMPPContactManager() {
        super();
        Log.started(TAG, "XMPPContactManager()#");
    }

    /**********************************
     * Contact loading **
     *********************************/

    public void loadCachedContactList(final Context context, final String userName) {
        // Reloads the roster from storage, rebuilds the sorted list from the map, resets the chat
        // list and notifies listeners. When loadContacts returns null because the client is not
        // connected, nothing changes and no listener is told.
        Log.started(TAG, "loadCashedContactList()#started   userName=" + userName);

        List<Contact> contactList = loadContacts(context);

        if (contactList != null) {
            synchronized (contactMutex) {
                contacts.clear();
                // The map also holds contacts a roster update put there while the list was read.
                contacts.addAll(contactsMap.values());
                Collections.sort(contacts);

                MockMSRPChatManager.getInstance().initChatList();
            }

            notifyContactDataChanged();
        }

        Log.finished(TAG, "loadCashedContactList()#started   userName=" + userName);
    }

    public void updateContactsList(final Context context, Collection<String> entries) {
        // Entries for which the XMPP manager has no stored contact are skipped; listeners are told
        // once, after the lock is released.
        synchronized (contactMutex) {
            for (String entryStr : entries) {
                DBContact listEntry = xmppManager.getContact(entryStr);
                if (listEntry != null) {
                    updateOrAddContact(listEntry, entryStr);
                }
            }
            Collections.sort(contacts);
        }
        notifyContactDataChanged();
    }

    public void updateAllContacts() {
        // Fetched outside the lock; each stored contact's user id is used as its key.
        List<DBContact> list = xmppManager.getAllContacts();
        synchronized (contactMutex) {
            for (DBContact listEntry : list) {
                String uri = listEntry.getUserId();
                updateOrAddContact(listEntry, uri);
            }
            Collections.sort(contacts);
        }
        notifyContactDataChanged();
    }

    private void updateOrAddContact(DBContact listEntry, String uri) {
        // Callers hold contactMutex. An unknown uri gets a new contact in both collections; a
        // known one is updated in place, so anyone holding that object sees the change and its
        // presence data stays.
        XMPPContact oldContact = (XMPPContact) contactsMap.get(uri);
        if (oldContact == null) {
            Contact contact = createContactFromListEntry(listEntry);
            contacts.add(contact);
            contactsMap.put(uri, contact);
        } else {
            oldContact.setName(listEntry.getUserName());
            oldContact.setSubscriptionType(listEntry.getType());
            oldContact.setSipUri(listEntry.getSipUri());

            // Runs after setSipUri, so a cached vCard's SIP URI replaces the roster value whenever
            // a card exists.
            initVCard(oldContact);

            // A temporary contact came from presence before its roster entry arrived; it now
            // becomes permanent and joins the address book, without a server edit because
            // addOnThread is false.
            if (oldContact.isTemp()) {
                oldContact.setTemp(false);
                // add to addressbook from roster, if contact is already not added
                ArrayList<ExtendedContact> extendedContactsByJid = addressbook.getContactsByJid(uri);
                // Added only when the book is loaded (non-empty), has no entry for this JID yet,
                // and allows uploading.
                if (!addressbook.getContactList().isEmpty()
                        && (extendedContactsByJid == null || extendedContactsByJid.size() == 0)
                        && addressbook.canUploadAddressBook()) {
                    addXmppContactToAdressBook(oldContact, uri, false);
                }
            }
        }
    }

    public void initializeAddressBookFromXMPPContacts() {
        // Builds local book entries from every roster contact, resets favorites to an empty group,
        // then passes the same book to loadAddressbook so that it is synced and listeners get
        // onAddressBookLoaded.
        synchronized (contactMutex) {
            for (Contact contact : contacts) {
                addXmppContactToAdressBook((XMPPContact) contact, contact.getUri(), false);
            }
        }
        addressbook.setFavorites(new Group());

        loadAddressbook(addressbook);
    }

    public void addXmppContactToAdressBook(XMPPContact junitContact, String uri, boolean addOnThread) {
        // Builds one book entry from the JID, the contact's display name, a SIP phone and XSI
        // directory data, stores it in the local book under the mutex, and sends it to the server
        // only when addOnThread is true.
        ExtendedContact extendedContact = new ExtendedContact();
        extendedContact.addJid(uri);
        extendedContact.setDisplayName(junitContact.getDisplayName());

        String sipUri = junitContact.getSipUri();
        // An empty SIP URI falls back to the cached vCard; if both are empty, no SIP phone is
        // created.
        if(TextUtils.isEmpty(sipUri)) {
            XMPPVCard entryCard = ClientCommonApplication.getInstance().getXmppManager().getEntryCard(uri);
            if (entryCard != null) {
                sipUri = entryCard.getSipUri();
            }
        }

        if(!TextUtils.isEmpty(sipUri)) {
            extendedContact.createSipPhone(sipUri);
        }

        // look up Xsi contacts for FirstName, LastName, Work Phone and Mobile
        // phone number
        XsiRequestManager xsiRequestManager = new XsiRequestManager(
                ClientCommonApplication.getInstance());
        // The JID is used as the email for the enterprise directory search, and only the first
        // match supplies names and phones; a null result leaves just the JID, name and SIP phone.
        ContactsData contactInfo = xsiRequestManager.getContactInfoByEmail(uri);
        if (contactInfo != null) {
            ArrayList<ContactInfo> enterpriseContactsList = contactInfo.getEnterpriseContacts();
            if (!enterpriseContactsList.isEmpty()) {
                ContactInfo contact = enterpriseContactsList.get(0);
                extendedContact.setFirstName(contact.getFirstName());
                extendedContact.setLastName(contact.getLastName());

                String workPhone = contact.getNumber();
                if (!TextUtils.isEmpty(workPhone)) {
                    extendedContact.createWorkPhone(workPhone);
                }
                String mobilePhone = contact.getMobile();
                if (!TextUtils.isEmpty(mobilePhone)) {
                    extendedContact.createMobilePhone(mobilePhone);
                }
            }
        }

        synchronized (contactMutex) {
            // Callers such as initializeAddressBookFromXMPPContacts already hold this lock, and
            // Java allows re-entering it.
            addressbook.updateContact(extendedContact);
        }

        // editing addressbook from XMPP contact
        if (addOnThread)
            xmppManager.editExtendedContact(extendedContact, addressbook);
    }

    /**********************************
     * General methods **
     *********************************/

    public void clearAll(boolean removeListeners) {
        // Marks all chats read, drops every contact and the book, then calls onAddressBookLoaded
        // so listeners show the empty book. Listeners are removed only after that callback, so
        // they still receive it; contact-changed listeners get no callback.
        Log.i(TAG, "clearAll()#started");

        MockMSRPChatManager.getInstance().markAllChatsAsRead();

        synchronized (contactMutex) {
            contactsMap.clear();
            contacts.clear();
            addressbook = new Addressbook();
        }

        for (OnContactDataChangedEventListener listener : new ArrayList<>(modificationListeners)) {
            listener.onAddressBookLoaded();
        }

        if (removeListeners) {
            modificationListeners.clear();
            contactChangedListeners.clear();
        }

        Log.i(TAG, "clearAll()#finished");
    }

    /**********************************
     * Contact Getters **
     *********************************/

    public List<Contact> getContacts() {
        // An empty address book falls back to a snapshot copy of the roster list; otherwise the
        // book's contact list is returned as the book gives it.
        return addressbook.getContactList().isEmpty() ? new ArrayList<>(contacts) : addressbook
                .getContactList();
    }

    public List<Contact> getXMPPContacts() {
        // A read-only view, not a copy, so it reflects later roster changes.
        return Collections.unmodifiableList(contacts);
    }

    public Contact findContact(String uri) {
        // Null gives null. A "sip:" prefix selects a linear search over SIP URIs; anything else is
        // treated as a JID.
        if (uri == null)
            return null;
        return uri.startsWith("sip:") ? findContactBySipUri(uri) : findContactByXmppUri(uri);
    }

    public Contact findContactBySipUri(String sipUri) {
        // Scans a copy so that changes to the list cannot break the loop; the first contact whose
        // SIP URI equals the argument exactly wins, so "sip:x@y" does not match a stored "x@y".
        Contact target = null;
        if (contacts.size() > 0) {
            List<Contact> list = new ArrayList<>(contacts);
            for (Contact contact : list) {
                if (!TextUtils.isEmpty(contact.getSipUri())) {
                    if (sipUri.equals(contact.getSipUri())) {
                        target = contact;
                        break;
                    }
                }
            }
        }
        return target;
    }

    public XMPPContact findContactByXmppUri(String uri) {

        String result = uri;
        // Strips the resource: "user@host/phone" becomes "user@host", the form used as a map key;
        // a uri without '/' is looked up as is.
        if (result.indexOf('/') != -1) {
            result = result.substring(0,
                    (result.indexOf('/') != -1 ? result.indexOf('/') : result.length()));
        }

        Contact contact = contactsMap.get(result);

        // Returns null for an unknown JID and for a map value that is not an XMPPContact.
        return contact == null || !(contact instanceof XMPPContact) ? null : (XMPPContact) contact;
    }

    /**********************************
     * Crud Methods **
     *********************************/

    public void deleteContact(String uri) {

        synchronized (contactMutex) {
            // Looked up inside the lock so both collections change together. If nothing is found,
            // removing null from the list finds no contact, and the map removal falls back to the
            // given uri.
            Contact contact = findContact(uri);
            contacts.remove(contact);
            contactsMap.remove(contact != null ? contact.getUri() : uri);
            Collections.sort(contacts);
        }

        notifyContactDataChanged();
    }

    public boolean deleteContactFromServer(Context context, String uri) {

        // Only asks the server to drop the roster entry; the local collections stay as they are
        // until deleteContact runs. Any exception is logged and makes the result false.
        boolean result = true;

        try {
            xmppManager.removeContact(uri);
        } catch (Exception e) {
            Log.e(Log.getTagClient(this.getClass()), "", e);
            result = false;
        }

        return result;
    }

    private List<Contact> loadContacts(final Context context) {

        Log.started(TAG, "xmppconnect loadContacts()#started");

        // Fetched before the connection check; when not connected the method returns null, which
        // the caller takes as "leave the lists unchanged".
        List<DBContact> listEntries = xmppManager.getAllContacts();

        if (!ClientCommonApplication.getInstance().isXmppConnected()) {
            Log.i(TAG, "xmppconnect loadContacts()#    USER hasn't been authenticated");
            return null;
        }

        List<Contact> contactList = new ArrayList<Contact>();

        if (listEntries != null) {

            for (DBContact listEntry : listEntries) {
                // Locked per entry rather than around the whole loop, so other updates can
                // interleave with the load; each put replaces any earlier contact under the same
                // JID.
                synchronized (contactMutex) {
                    XMPPContact contact = createContactFromListEntry(listEntry);
                    contactsMap.put(contact.getUri(), contact);
                    contactList.add(contact);
                }
            }
        }

        Log.finished(TAG, "loadContacts()#started");
        return contactList;
    }

    public XMPPContact createContactFromListEntry(DBContact listEntry) {
        // Builds a new contact from a stored roster entry, copying presence state, status and note
        // from any contact already mapped under the JID, because the roster entry carries none of
        // them. Callers in this class hold contactMutex.
        String displayName = listEntry.getUserName();
        String uri = listEntry.getUserId();
        XMPPContact contact = (XMPPContact) createContact(uri, displayName);
        contact.setSubscriptionType(listEntry.getType());
        contact.setSipUri(listEntry.getSipUri());

        initVCard(contact);

        XMPPContact oldContact = (XMPPContact) contactsMap.get(uri);
        if (oldContact != null) {
            contact.setXmppPresenceState(oldContact.getXmppPresenceState());
            contact.setStatus(oldContact.getStatus());
            contact.setNote(oldContact.getNote());
        }

        // add to addressbook from roster, if contact is already not added
        ArrayList<ExtendedContact> extendedContactsByJid = addressbook.getContactsByJid(uri);
        if (!addressbook.getContactList().isEmpty()
                && (extendedContactsByJid == null || extendedContactsByJid.size() == 0)
                && addressbook.canUploadAddressBook()) {
            // Unlike updateOrAddContact, this path passes addOnThread as true, so the new book
            // entry is also sent to the server.
            addXmppContactToAdressBook(contact, uri, true);
        }

        return contact;
    }

    private void initVCard(XMPPContact xmppContact) {
        // Null contacts are ignored; when a cached card exists, its SIP URI overwrites the
        // contact's, even if the card's SIP URI is empty.
        if(xmppContact != null) {
            XMPPVCard entryCard = xmppManager.getEntryCard(xmppContact.getUri());
            if (entryCard != null) {
                xmppContact.setSipUri(entryCard.getSipUri());
                xmppContact.setvCard(entryCard);
            }
        }
    }

    private Contact createContact(String uri, String displayName) {
        // Every caller casts the result to XMPPContact.
        Contact contact = ContactUtils.createXMPPContact(uri, displayName);
        return contact;
    }

    public XMPPContact createContactFromParticipant(String uri) {
        // The uri also serves as display name; the contact is not added to the map or the list.
        XMPPContact contact = (XMPPContact) createContact(uri, uri);

        return contact;
    }

    /**********************************
     * Contact change notifiers **
     *********************************/

    public void notifyContactDataChanged() {
        Log.i(TAG, "notifyContactDataChanged()#started");

        // Iterates over a copy so listeners may add or remove themselves during the callback.
        for (OnContactDataChangedEventListener listener : new ArrayList<>(modificationListeners)) {
            listener.onContactDataChanged();
        }

        Log.i(TAG, "notifyContactDataChanged()#finished");
    }

    public void notifyContactChanged(Contact contact) {
        Log.i(TAG, "notifyContactChanged()#started contact=" + contact);

        for (OnContactChangedEventListener listener : new ArrayList<>(contactChangedListeners)) {
            Log.i(TAG, "notifyContactChanged()#started listener=" + listener);
            listener.onContactChanged(contact);
        }

        Log.i(TAG, "notifyContactChanged()#finished");
    }

    public void addContactModificationListener(OnContactDataChangedEventListener listener) {
        // Null listeners and ones already registered (compared by equals) are ignored, so each is
        // called once per event.
        if (listener != null && (!modificationListeners.contains(listener))) {
            this.modificationListeners.add(listener);
        }
    }

    public void removeContactModificationListener(OnContactDataChangedEventListener listener) {
        if (listener != null) {
            this.modificationListeners.remove(listener);
        }
    }

    public void addContactChangedEventListener(OnContactChangedEventListener listener) {
        Log.i(TAG, "addContactChangedEventListener()#started listener=" + listener);

        if (listener != null && (!this.contactChangedListeners.contains(listener))) {
            this.contactChangedListeners.add(listener);
        }

        Log.i(TAG, "addContactChangedEventListener()#finished");
    }

    public void removeContactChangedEventListener(OnContactChangedEventListener listener) {
        if (listener != null) {
            this.contactChangedListeners.remove(listener);
        }
    }

    /**********************************
     * Utility methods **
     *********************************/

    public void sort() {
        // Re-sorts under the lock, then notifies after releasing it.
        synchronized (contactMutex) {
            Collections.sort(contacts);
        }
        notifyContactDataChanged();
    }

    /**************************************
     * Presence Handling
     *************************************/

    public void presenceChanged(String userId, Presence presence, boolean mucEnabled) {

        // Error presences change nothing and notify no one.
        if (presence.getError() != null) {
            return;
        }

        // A JID that is not in the map gets a new temporary contact; a known JID's contact is
        // updated in place.
        XMPPContact updatedContact = new XMPPContact();

        synchronized (contactMutex) {
            Contact contact = contactsMap.get(userId);
            if (contact != null) {
                updatedContact = (XMPPContact) contact;
            } else {
                updatedContact.setTemp(true);
            }

            int presenceModeId;
            // A missing mode counts as available; a missing type is passed to StatusUtils as null.
            if (presence.getMode() == null) {
                presenceModeId = Presence.Mode.available.ordinal();
            } else {
                presenceModeId = presence.getMode().ordinal();
            }

            String presenceType;
            if (presence.getType() == null) {
                presenceType = null;
            } else {
                presenceType = presence.getType().name();
            }

            updatedContact.setNote(presence.getStatus());
            updatedContact.setXmppPresenceState(StatusUtils.getXmppUserPresenceState(presenceType,
                    presenceModeId));

            // Only the first geoloc extension is read, and it is cast to DefaultPacketExtension.
            Iterator<?> iterator = presence.getExtensions().iterator();
            while (iterator.hasNext()) {
                PacketExtension extentions = (PacketExtension) iterator.next();
                if (extentions.getElementName().equals("geoloc")) {
                    GeoLocation location = new GeoLocation((DefaultPacketExtension) extentions);
                    updatedContact.setGeolocation(location);
                    break;
                }
            }

            Log.d(TAG, "presenceChanged for " + userId + " to " + presenceType + " " + presenceModeId);

            // A new temporary contact still has no uri, so it is registered here in both
            // collections; a known contact already has a uri and is not added again.
            if (TextUtils.isEmpty(updatedContact.getUri())) {
                updatedContact.setUri(userId);
                contactsMap.put(userId, updatedContact);
                this.contacts.add(updatedContact);
            }

            Collections.sort(this.contacts);

            // This local list shadows the contacts field, which is why this.contacts is used
            // above. Each book entry for the JID is active only while the contact is subscribed
            // and not offline.
            ArrayList<ExtendedContact> contacts = addressbook.getContactsByJid(userId);
            if (contacts != null) {
                for (ExtendedContact extendedContact : contacts) {
                    extendedContact.setActive(updatedContact.isSubscribed()
                            && !updatedContact.isOffline());
                }
            }

            addressbook.sortContacts();
        }

        // Both notifications run after the mutex is released; the contact-changed one receives the
        // updated or newly created contact.
        notifyContactDataChanged();
        notifyContactChanged(updatedContact);
    }

    public void notifyVCardsUpdated(String userId) {
        // Notifies the list first, then the single contact if it is known; unlike presenceChanged,
        // that second callback runs inside the mutex.
        notifyContactDataChanged();

        synchronized (contactMutex) {
            Contact contact = contactsMap.get(userId);
            if (contact != null) {
                notifyContactChanged(contact);
            }
        }
    }

    /**************************************
     * Addressbook
     *************************************/

    public void loadAddressbook(Addressbook addressbook) {
        // When uploading is allowed, syncs in both directions. A book entry whose first JID is in
        // the roster marks that contact active and pushes a changed name to the server, entries
        // whose first JID is unknown are added to the roster in one batch, and roster contacts
        // with no book entry are added to the book and sent to the server.
        synchronized (contactMutex) {
            // Installed first, even when uploading is not allowed, so roster contacts missing from
            // it are added to this book. Listeners are told after the mutex is released.
            this.addressbook = addressbook;
            if (addressbook.canUploadAddressBook()) {
                ArrayList<XMPPContact> newUserIds = new ArrayList<XMPPContact>();

                for (Contact contact : addressbook.getContactList()) {
                    ExtendedContact extContact = (ExtendedContact) contact;
                    if (!extContact.getJidList().isEmpty()) {
                        // Only the first JID of each entry is matched against the roster.
                        XMPPContact xmppContact = (XMPPContact) contactsMap.get(extContact.getJidList().get(0));
                        if (xmppContact != null) {
                            extContact.setActive(xmppContact.isSubscribed()
                                    && !xmppContact.isOffline());
                            // Names are compared exactly, and any difference renames the roster
                            // entry on the server to the book's name.
                            if (!extContact.getName().equals(xmppContact.getName())) {
                                xmppManager.renameContact(xmppContact.getUri(), extContact.getName());
                            }
                        } else {
                            XMPPContact newXmppContact = new XMPPContact();
                            newXmppContact.setName(extContact.getName());
                            newXmppContact.setUri(extContact.getJidList().get(0));
                            newUserIds.add(newXmppContact);
                        }
                    }
                }
                if (!newUserIds.isEmpty()) {
                    xmppManager.addEntriesFromAddressbook(newUserIds);
                }

                for (Contact contact : contacts) {
                    ArrayList<ExtendedContact> extendedContactsByJidList = addressbook
                            .getContactsByJid(contact.getUri());
                    // Only a null lookup result counts as missing here.
                    if (extendedContactsByJidList == null) {
                        // if contact not found in addressbook
                        addXmppContactToAdressBook((XMPPContact) contact, contact.getUri(), true);
                    }
                }
            }
            // Sorted whether or not uploading is allowed.
            addressbook.sortContacts();
        }

        for (OnContactDataChangedEventListener listener : new ArrayList<>(modificationListeners)) {
            listener.onAddressBookLoaded();
        }
    }

    public Addressbook getAddressbook() {
        // loadAddressbook and clearAll replace this object, so a reference kept by a caller may
        // point to an earlier book.
        return addressbook;
    }
}
