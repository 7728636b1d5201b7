/*
 * Holds an in-memory address book that also serves as a Smack private-data extension. Contacts and
 * groups are each kept twice: in a list that keeps their order and in a map keyed by id for
 * lookup. A jid index maps each jid to the contacts that carry it. updateContact, removeContact,
 * updateGroup and removeGroup keep the list, map, index and favorites group in step, while
 * setContactList and setGroupList rebuild the maps from a whole new list. Contacts without an id
 * get a negative temporary id, and updateTempContact later replaces it with a random non-negative
 * one.
 */
package com.belrito.xmpp.android.extended;

import com.belrito.xmpp.android.core.contacts.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.jivesoftware.smackx.packet.PrivateData;

public class Addressbook implements PrivateData {

    /**
     * Download-state codes, compared by value against downloadState; a new instance starts in
     * INITIAL.
     */
    public static int INITIAL_DOWNLOAD_STATE = 0;

    public static int FAILED_DOWNLOAD_STATE = 1;

    public static int LATEST_DOWNLOAD_STATE = 2;

    public static final int CURRENT_SUPPORTED_VERSION = 2;

    /**
     * Counts down from -10 with each generateTempId call, giving -10, -11, -12 and so on. These
     * ids can never collide with permanent ids, which lie in 0 to 1000000.
     */
    private int currentTempId = TEMP_CONTACT_BASE_ID;

    private ArrayList<Contact> contactList;

    private HashMap<Integer, ExtendedContact> contactMap;

    /**
     * A jid can map to several contacts; each list holds them in the order they were indexed.
     */
    private HashMap<String, ArrayList<ExtendedContact>> jidMap;

    private ArrayList<Group> groupList;

    private HashMap<Integer, Group> groupMap;

    /**
     * Holds the contacts whose isFavorite is true; updateContact, removeContact and
     * updateTempContact keep it in step.
     */
    private Group favorites;
    
    private String timestamp;

    private int version;
    
    private int downloadState;

    private static final int TEMP_CONTACT_BASE_ID = -10; 

    public Addressbook() {
        contactList = new ArrayList<Contact>();
        contactMap = new HashMap<Integer, ExtendedContact>();
        jidMap = new HashMap<String, ArrayList<ExtendedContact>>();
        groupList = new ArrayList<Group>();
        groupMap = new HashMap<Integer, Group>();
        favorites = new Group();
        // Epoch default that stays in place until setTimestamp is called.
        timestamp = "1970-01-01T00:00:00";
        version = CURRENT_SUPPORTED_VERSION;
        downloadState =  INITIAL_DOWNLOAD_STATE;
    }

    public int getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
    
    public int getSchemaVersion() {
        return version;
    }
    
    public void setSchemaVersion(int schemaVersion) {
        this.version = schemaVersion;
    }

    public ArrayList<Contact> getContactList() {
        return contactList;
    }

    public ArrayList<Group> getGroupList() {
        return groupList;
    }

    public Group getFavorites() {
        return favorites;
    }
    
    public ExtendedContact getContactById(int id) {
        return contactMap.get(id);
    }
    
    /**
     * Moves a contact from its temporary id to a new permanent id. contactList and jidMap hold the
     * same object, so they need no change. The favorites entry is removed before setId and added
     * back after it, so the group is updated with the contact as it is after the change. An
     * unknown id does nothing.
     */
    public void updateTempContact(Integer id) {    
        ExtendedContact contact = contactMap.get(id);
        
        contactMap.remove(id);
        
        if (contact != null) {
            if (contact.isFavorite()) {
                favorites.removeContact(contact);
            }
            
            contact.setId(generatePermanentId());
            contactMap.put(contact.getId(), contact);
            
            if (contact.isFavorite()) {
                favorites.addContact(contact);
            }
        }
    }
    
    /**
     * Acts as an insert or a replace. A contact whose id is already in the map first leaves the
     * list and the jid index. A contact with the default id gets a temporary id before it is
     * added. Its jids are then appended to the index.
     */
    public void updateContact(ExtendedContact contact) {
        if (contactMap.containsKey(contact.getId())) {
            contactList.remove(contact);
            // the replaced entry leaves the jid index too, so a jid finds the current entry
            removeFromJidIndex(contact);
        }
        
        if (contact.hasDefaultId()) {
            contact.setId(generateTempId());
        }
        
        contactList.add(contact);
        contactMap.put(contact.getId(), contact);
        
        ArrayList<String> jidList = contact.getJidList();
        
        for (String jid : jidList) {
            if (jidMap.containsKey(jid)) {
                jidMap.get(jid).add(contact);
            } else {
                ArrayList<ExtendedContact> jidContactList = new ArrayList<ExtendedContact>();
                jidContactList.add(contact);
                jidMap.put(jid, jidContactList);
            }
        }
        
        // The removal always runs, so a contact that is no longer a favorite leaves the group and
        // a favorite is never added twice.
        favorites.removeContact(contact);
        if (contact.isFavorite()) {
            favorites.addContact(contact);
        }
    }
    
    /**
     * A contact whose id is not in the map is only taken out of favorites, if it is a favorite.
     */
    public void removeContact(ExtendedContact contact) {
        if (contactMap.containsKey(contact.getId())) {
            contactList.remove(contact);
            contactMap.remove(contact.getId());
            removeFromJidIndex(contact);
        }
        
        if (contact.isFavorite()) {
            favorites.removeContact(contact);
        }
    }

    /**
     * A jid that no contact carries any more leaves the index, so getContactsByJid returns null.
     */
    private void removeFromJidIndex(ExtendedContact contact) {
        // Scans every jid list, not just the jids the contact carries now, so stale entries for
        // jids it used to carry are also dropped. The iterator allows emptied lists to be removed
        // during the walk.
        for (Iterator<ArrayList<ExtendedContact>> it = jidMap.values().iterator(); it.hasNext();) {
            ArrayList<ExtendedContact> jidContacts = it.next();
            jidContacts.remove(contact);
            if (jidContacts.isEmpty()) {
                it.remove();
            }
        }
    }
    
    /**
     * Groups get no temporary id, so the caller must set the id before this call.
     */
    public void updateGroup(Group group) {
        if (groupMap.containsKey(group.getId())) {
            groupList.remove(group);
        }
        
        groupList.add(group);
        groupMap.put(group.getId(), group);
    }
    
    public void removeGroup(Group group) {
        if (groupMap.containsKey(group.getId())) {
            groupList.remove(group);
            groupMap.remove(group.getId());
        }
    }

    public ArrayList<ExtendedContact> getContactsByJid(String jid) {
        return jidMap.get(jid);
    }

    public Group getGroupById(int id) {
        return groupMap.get(id);
    }

    /**
     * Uses the given list itself as the new contact list and rebuilds contactMap and jidMap from
     * it. Every element must be an ExtendedContact or the cast throws ClassCastException. The
     * favorites group is not rebuilt here.
     */
    public void setContactList(ArrayList<Contact> contactList) {
        this.contactList = contactList;
        contactMap = new HashMap<Integer, ExtendedContact>();
        jidMap = new HashMap<String, ArrayList<ExtendedContact>>();
        
        for (Contact contact : this.contactList) {
            contactMap.put(contact.getId(), (ExtendedContact) contact);
            
            ArrayList<String> jidList = ((ExtendedContact) contact).getJidList();
            
            for (String jid : jidList) {
                if (jidMap.containsKey(jid)) {
                    jidMap.get(jid).add((ExtendedContact) contact);
                } else {
                    ArrayList<ExtendedContact> jidContactList = new ArrayList<ExtendedContact>();
                    jidContactList.add((ExtendedContact) contact);
                    jidMap.put(jid, jidContactList);
                }
            }
        }
    }

    public void setGroupList(ArrayList<Group> groupList) {
        this.groupList = groupList;
        groupMap = new HashMap<Integer, Group>();
        
        for (Group group : this.groupList) {
            groupMap.put(group.getId(), group);
        }
    }

    public void setFavorites(Group favorites) {
        this.favorites = favorites;
    }
    
    @Override
    public String getElementName() {
        return ContactStoreElements.TAG_CONTACT_STORAGE; 
    }

    @Override
    public String getNamespace() {
        return ContactStoreElements.NAMESPACE;
    }

    @Override
    public String toXML() {
        return ContactStoreWriter.writeAddressbook(this, timestamp);
    }
    
    private int generateTempId() {
        return currentTempId--;
    }
    
    /**
     * nextInt(1000001) returns a value from 0 to 1000000 inclusive, and the loop draws again until
     * it finds an id that contactMap does not already use.
     */
    private int generatePermanentId() {
        Random rand = new Random();
        Integer id;
        
        do {
            id = rand.nextInt(1000001);
        } while (contactMap.containsKey(id));
        
        return id;
    }
    
    public void sortContacts() {
        // Sorts both lists in place by Contact's natural order.
        Collections.sort(getContactList());
        Collections.sort(favorites.getContacts());
    }
    
    public boolean canUploadAddressBook() {
        // Schema version 2 with LATEST state returns true; version 3 returns false even with
        // LATEST, and so does any FAILED or INITIAL book.
        return version <= CURRENT_SUPPORTED_VERSION && downloadState == LATEST_DOWNLOAD_STATE;
    }
}
