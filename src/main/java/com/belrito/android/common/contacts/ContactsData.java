/*
 * Keeps enterprise and local contact lists and a merged, sorted allContacts list. allContacts is
 * rebuilt only by setLocalContacts and setEnterpriseContacts; the add and clear methods change a
 * single list and leave it stale. Getters return the live lists, not copies.
 */
package com.belrito.android.common.contacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContactsData {

	private ArrayList<ContactInfo> enterpriseContacts = new ArrayList<ContactInfo>();

	private ArrayList<ContactInfo> localContacts = new ArrayList<ContactInfo>();

	private ArrayList<ContactInfo> allContacts = new ArrayList<ContactInfo>();

	/**
	 * Stored exactly as set; nothing here derives it from the list sizes.
	 */
	private int totalAvailableRecords = 0;

	public void clearEnterpriseContacts() {
		enterpriseContacts.clear();
	}

	public ArrayList<ContactInfo> getEnterpriseContacts() {
		return enterpriseContacts;
	}

	public int getTotalAvailableRecords() {
		return totalAvailableRecords;
	}

	/**
	 * Unlike addEnterpriseContact, leaves each contact's type as it was.
	 */
	public void addEnterpriseContacts(ArrayList<ContactInfo> contacts) {
		this.enterpriseContacts.addAll(contacts);
	}

	public void setTotalAvailableRecords(int totalAvailableRecords) {
		this.totalAvailableRecords = totalAvailableRecords;
	}

	public void addEnterpriseContact(ContactInfo contact) {
		contact.setType(ContactInfo.ENTERPRISE);
		enterpriseContacts.add(contact);
	}

	public void addLocalContact(ContactInfo contact) {
		contact.setType(ContactInfo.LOCAL);
		localContacts.add(contact);
	}

	public ArrayList<ContactInfo> getLocalContacts() {
		return localContacts;
	}

	public ArrayList<ContactInfo> getAllContacts() {
		return allContacts;
	}

	/**
	 * Local contacts are sorted before merging, whereas setEnterpriseContacts merges enterprise
	 * contacts in their given order; allContacts ends up sorted either way.
	 */
	public void setLocalContacts(ArrayList<ContactInfo> localContacts) {
		this.localContacts = localContacts;
		sortLocalContacts();
		generateAllContacts();
	}

	public void setEnterpriseContacts(ArrayList<ContactInfo> entContacts) {
		this.enterpriseContacts = entContacts;
		generateAllContacts();
	}

	private void generateAllContacts() {
		// A new list is built, so a list obtained earlier from getAllContacts keeps its old
		// content.
		allContacts = new ArrayList<ContactInfo>();
		allContacts.addAll(enterpriseContacts);
		allContacts.addAll(localContacts);
		sortAllContacts();
	}

	private void sortAllContacts() {
		sortContacts(allContacts);
	}

	public void sortEntContacts() {
		sortContacts(enterpriseContacts);
	}

	public void sortLocalContacts() {
		sortContacts(localContacts);
	}

	/**
	 * Sorts in place by display name through ContactInfo.compareTo.
	 */
	private void sortContacts(ArrayList<ContactInfo> listContacts) {
		Collections.sort(listContacts, new Comparator<ContactInfo>() {

			@Override
			public int compare(ContactInfo lhs, ContactInfo rhs) {
				if (lhs == null || rhs == null) {
					return -1;
				} else {
					return lhs.compareTo(rhs);
				}
			}
		});
	}
}
