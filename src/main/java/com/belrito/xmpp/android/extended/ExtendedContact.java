/*
 * Extends the base contact with name parts, email, web, address, a default number, typed lists of
 * Communication entries and a list of JIDs. The display name and priority number each take the
 * first non-empty source in a fixed fallback order. compareTo puts available contacts before
 * unavailable ones, then orders by display name. Entries can be edited by list position, where any
 * exception becomes EditFailedException, or by value, where the first equal entry is changed. The
 * list getters return the live lists, so callers who change them change this contact.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

import com.belrito.xmpp.android.core.contacts.Contact;

import java.util.ArrayList;

public class ExtendedContact extends Contact {

	private String firstName;
	private String lastName;
	private String email;
	private String web;
	private Address address;
	/**
	 * When non-empty, this takes precedence over every list in getPriorityNumber.
	 */
	private String defaultNumber;

	/**
	 * Each list holds one category; the create methods tag new entries with a type string, but the
	 * add methods append whatever object they are given.
	 */
	private ArrayList<Communication> workPhoneList = new ArrayList<Communication>();
	private ArrayList<Communication> sipPhoneList = new ArrayList<Communication>();
	private ArrayList<Communication> homePhoneList = new ArrayList<Communication>();
	private ArrayList<Communication> mobilePhoneList = new ArrayList<Communication>();
	private ArrayList<Communication> confNumberList = new ArrayList<Communication>();
	private ArrayList<Communication> extNumberList = new ArrayList<Communication>();
	private ArrayList<Communication> otherNumberList = new ArrayList<Communication>();
	/**
	 * Besides naming, whether this list is empty decides availability in compareTo: a contact with
	 * no JIDs always counts as available.
	 */
	private ArrayList<String> jidList = new ArrayList<String>();
	private String type;

	private boolean isFavourite;
	/**
	 * Consulted only when the contact has at least one JID.
	 */
	private boolean isActive = false;

	@Override
	public String getDisplayName() {
		// The fallback order is the inherited name, then first/last name, then the first JID, the
		// first conference number and the first home number; for example, an empty name with
		// firstName "Ann" and lastName "Lee" gives "Ann Lee", and with no lastName just "Ann". If
		// every source is empty, the result is "".
		String result = "";

		if (!TextUtils.isEmpty(name)) {
			result = name;
		} else if (!TextUtils.isEmpty(firstName)) {
			if (TextUtils.isEmpty(lastName))
				result = firstName;
			else
				result = (firstName + " " + lastName);
		} else if (!TextUtils.isEmpty(lastName)) {
			result = lastName;
		} else if (!jidList.isEmpty()) {
			// Sip, mobile, work, extension and other numbers are never used for the display name.
			result = jidList.get(0);
		} else if (!confNumberList.isEmpty()) {
			result = confNumberList.get(0).getNumber();
		} else if (!homePhoneList.isEmpty()) {
			result = homePhoneList.get(0).getNumber();
		}
		return result;
	}

	// Getters

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}

	public String getWeb() {
		return web;
	}

	public Address getAddress() {
		return address;
	}

	public String getDefaultNumber() {
		return defaultNumber;
	}

	/**
	 * Returns defaultNumber if set, else the first sip, then conference, then home number; with no
	 * default, sip ["100"] and home ["200"] give "100". Returns "" if none apply.
	 */
	public String getPriorityNumber() {
		String result = "";
		if (!TextUtils.isEmpty(defaultNumber))
			return defaultNumber;
		else if (!sipPhoneList.isEmpty())
			result = sipPhoneList.get(0).getNumber();
		else if (!confNumberList.isEmpty())
			result = confNumberList.get(0).getNumber();
		else if (!homePhoneList.isEmpty())
			result = homePhoneList.get(0).getNumber();

		return result;
	}

	/**
	 * Matches the first check in getPriorityNumber, so true means getPriorityNumber returns
	 * defaultNumber.
	 */
	public boolean hasDefaultNumber() {
		return !TextUtils.isEmpty(defaultNumber);
	}

	// Setters

	public void setDisplayName(String displayName) {
		// Writes the inherited name field, which outranks the first and last names in
		// getDisplayName.
		this.name = displayName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setWeb(String web) {
		this.web = web;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public void setDefaultNumber(String defaultNumber) {
		this.defaultNumber = defaultNumber;
	}

	// Getters phone list

	public ArrayList<Communication> getWorkPhoneList() {
		// Returns the list itself, not a copy.
		return workPhoneList;
	}

	public ArrayList<Communication> getSipPhoneList() {
		return sipPhoneList;
	}

	public ArrayList<Communication> getHomePhoneList() {
		return homePhoneList;
	}

	public ArrayList<Communication> getMobilePhoneList() {
		return mobilePhoneList;
	}

	public ArrayList<Communication> getConfNumberList() {
		return confNumberList;
	}

	public ArrayList<Communication> getExtNumberList() {
		return extNumberList;
	}

	public ArrayList<Communication> getOthernumberList() {
		return otherNumberList;
	}

	public ArrayList<String> getJidList() {
		return jidList;
	}

	// Edit Positional method
	public void editWorkPhone(int pos, String newNumber)
			throws EditFailedException {
		// Any exception, such as an out-of-range pos or a null entry at pos, is rethrown as
		// EditFailedException without its cause.
		try {
			workPhoneList.get(pos).setNumber(newNumber);
		} catch (Exception e) {
			throw new EditFailedException();
		}
	}

	public void editSipPhone(int pos, String newNumber)
			throws EditFailedException {
		try {
			sipPhoneList.get(pos).setNumber(newNumber);
		} catch (Exception e) {
			throw new EditFailedException();
		}
	}

	public void editHomePhone(int pos, String newNumber)
			throws EditFailedException {
		try {
			homePhoneList.get(pos).setNumber(newNumber);
		} catch (Exception e) {
			throw new EditFailedException();
		}
	}

	public void editMobilePhone(int pos, String newNumber)
			throws EditFailedException {
		try {
			mobilePhoneList.get(pos).setNumber(newNumber);
		} catch (Exception e) {
			throw new EditFailedException();
		}
	}

	public void editExtPhone(int pos, String newNumber)
			throws EditFailedException {
		try {
			extNumberList.get(pos).setNumber(newNumber);
		} catch (Exception e) {
			throw new EditFailedException();
		}
	}

	public void editOtherPhone(int pos, String newNumber)
			throws EditFailedException {
		try {
			otherNumberList.get(pos).setNumber(newNumber);
		} catch (Exception e) {
			throw new EditFailedException();
		}
	}

	public void editConfNumber(int pos, Communication newNumber)
			throws EditFailedException {
		try {
			// Conference entries are updated from a whole Communication through
			// setConferenceNumber rather than from a number string.
			confNumberList.get(pos).setConferenceNumber(newNumber);
		} catch (Exception e) {
			throw new EditFailedException();
		}
	}

	public void editJid(int pos, String newJid) throws EditFailedException {
		try {
			// JIDs are plain strings, so the list slot is replaced instead of an object being
			// mutated.
			jidList.set(pos, newJid);
		} catch (Exception e) {
			throw new EditFailedException();
		}
	}

	// Edit Object Method
	public void editWorkPhone(String oldNumber, String newNumber)
			throws EditFailedException {
		int i;
		// A null or empty oldNumber fails at once. Only the first entry whose number equals
		// oldNumber is changed, and later duplicates stay as they are. If nothing matches, an
		// exception is thrown.
		if (TextUtils.isEmpty(oldNumber))
			throw new EditFailedException();
		for (i = 0; i < workPhoneList.size(); i++) {
			if (oldNumber.equals(workPhoneList.get(i).getNumber())) {
				workPhoneList.get(i).setNumber(newNumber);
				return;
			}
		}
		throw new EditFailedException();
	}

	public void editSipPhone(String oldNumber, String newNumber)
			throws EditFailedException {
		int i;
		if (TextUtils.isEmpty(oldNumber))
			throw new EditFailedException();
		for (i = 0; i < sipPhoneList.size(); i++) {
			if (oldNumber.equals(sipPhoneList.get(i).getNumber())) {
				sipPhoneList.get(i).setNumber(newNumber);
				return;
			}
		}
		throw new EditFailedException();
	}

	public void edithomePhone(String oldNumber, String newNumber)
			throws EditFailedException {
		int i;
		if (TextUtils.isEmpty(oldNumber))
			throw new EditFailedException();
		for (i = 0; i < homePhoneList.size(); i++) {
			if (oldNumber.equals(homePhoneList.get(i).getNumber())) {
				homePhoneList.get(i).setNumber(newNumber);
				return;
			}
		}
		throw new EditFailedException();
	}

	public void editMobilePhone(String oldNumber, String newNumber)
			throws EditFailedException {
		int i;
		if (TextUtils.isEmpty(oldNumber))
			throw new EditFailedException();
		for (i = 0; i < mobilePhoneList.size(); i++) {
			if (oldNumber.equals(mobilePhoneList.get(i).getNumber())) {
				mobilePhoneList.get(i).setNumber(newNumber);
				return;
			}
		}
		throw new EditFailedException();
	}

	public void editExtPhone(String oldNumber, String newNumber)
			throws EditFailedException {
		int i;
		if (TextUtils.isEmpty(oldNumber))
			throw new EditFailedException();
		for (i = 0; i < extNumberList.size(); i++) {
			if (oldNumber.equals(extNumberList.get(i).getNumber())) {
				extNumberList.get(i).setNumber(newNumber);
				return;
			}
		}
		throw new EditFailedException();
	}

	public void editOtherPhone(String oldNumber, String newNumber)
			throws EditFailedException {
		int i;
		if (TextUtils.isEmpty(oldNumber))
			throw new EditFailedException();
		for (i = 0; i < otherNumberList.size(); i++) {
			if (oldNumber.equals(otherNumberList.get(i).getNumber())) {
				otherNumberList.get(i).setNumber(newNumber);
				return;
			}
		}
		throw new EditFailedException();
	}

	public void editConfNumber(Communication oldNumber, Communication newNumber)
			throws EditFailedException {
		int i;
		// Matching uses Communication.equals against each entry, not a number comparison; the
		// matched entry keeps its identity and takes its new values from newNumber.
		if (oldNumber == null)
			throw new EditFailedException();
		for (i = 0; i < confNumberList.size(); i++) {
			if (oldNumber.equals(confNumberList.get(i))) {
				confNumberList.get(i).setConferenceNumber(newNumber);
				return;
			}
		}
		throw new EditFailedException();
	}

	public void editJid(String oldJid, String newJid)
			throws EditFailedException {
		int i;
		if (TextUtils.isEmpty(oldJid))
			throw new EditFailedException();
		for (i = 0; i < jidList.size(); i++) {
			if (oldJid.equals(jidList.get(i))) {
				// Only the first equal JID is replaced.
				jidList.set(i, newJid);
				return;
			}
		}
		throw new EditFailedException();
	}

	// Create
	public void createWorkPhone(String workPhone) {
		// Each create call builds a fresh entry, so calling it twice with the same number stores
		// two entries.
		Communication newPhone = new Communication();
		newPhone.setType("work_phone");
		newPhone.setNumber(workPhone);
		workPhoneList.add(newPhone);
	}

	public void createSipPhone(String sipPhone) {
		Communication newPhone = new Communication();
		newPhone.setType("sip");
		newPhone.setNumber(sipPhone);
		sipPhoneList.add(newPhone);
	}

	public void createHomePhone(String homePhone) {
		Communication newPhone = new Communication();
		newPhone.setType("home_phone");
		newPhone.setNumber(homePhone);
		homePhoneList.add(newPhone);
	}

	public void createMobilePhone(String mobilePhone) {
		Communication newPhone = new Communication();
		newPhone.setType("mobile_phone");
		newPhone.setNumber(mobilePhone);
		mobilePhoneList.add(newPhone);
	}

	/**
	 * Both pins are stored on the same entry as the conference number, whatever their values.
	 */
	public void createConfNumber(String confNumber, String pinOne, String pinTwo) {
		Communication newPhone = new Communication();
		newPhone.setType("conference_number");
		newPhone.setNumber(confNumber);
		newPhone.setPinOne(pinOne);
		newPhone.setPinTwo(pinTwo);
		confNumberList.add(newPhone);
	}

	public void createExtension(String extension) {
		Communication newPhone = new Communication();
		newPhone.setType("extension_number");
		newPhone.setNumber(extension);
		extNumberList.add(newPhone);
	}

	// Add
	public void addWorkPhone(Communication workPhone) {
		// Appends the given object as is, with no type check and no duplicate check.
		workPhoneList.add(workPhone);
	}

	public void addSipPhone(Communication sipPhone) {
		sipPhoneList.add(sipPhone);
	}

	public void addHomePhone(Communication homePhone) {
		homePhoneList.add(homePhone);
	}

	public void addMobilePhone(Communication mobilePhone) {
		mobilePhoneList.add(mobilePhone);
	}

	public void addConfNumber(Communication confNumber) {
		confNumberList.add(confNumber);
	}

	public void addExtPhone(Communication extPhone) {
		extNumberList.add(extPhone);
	}

	public void addOtherPhone(Communication otherPhone) {
		otherNumberList.add(otherPhone);
	}

	public void addJid(String jid) {
		jidList.add(jid);
	}

	public void setFavorite(boolean isFavourite) {
		this.isFavourite = isFavourite;
	}

	public boolean isFavorite() {
		return isFavourite;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public boolean isActive() {
		return this.isActive;
	}

	@Override
	public int compareTo(Object object) {
		// Any object that is not an ExtendedContact sorts after this one.
		if (!(object instanceof ExtendedContact))
			return 1;
		ExtendedContact contact = (ExtendedContact) object;

		// Availability is compared first, so an available contact precedes an unavailable one
		// whatever their names.
		boolean contactIsOnline = isAvailableContact();
		boolean otherIsOnline = contact.isAvailableContact();

		if (contactIsOnline && !otherIsOnline) {
			return -1;
		}

		if (!contactIsOnline && otherIsOnline) {
			return 1;
		}

		String n1 = getDisplayName();
		String n2 = contact.getDisplayName();

		// Case-insensitive order comes first, and case-sensitive comparison breaks ties. For
		// example, "alice" and "Alice" tie when case is ignored, then 'a' (97) versus 'A' (65)
		// gives a positive result, so "Alice" sorts first.
		int cto = n1.compareToIgnoreCase(n2);
		if (cto == 0) {
			return n1.compareTo(n2);
		}
		return cto;
	}

	private boolean isAvailableContact() {
		// A contact with no JIDs is treated as available; otherwise the isActive flag decides.
		if (this.getJidList().isEmpty())
			return true;
		else
			return this.isActive;
	}

	/**
	 * Compare method to identify one contact from another in a list
	 * 
	 * @param o the object to compare with
	 * @return if the contact is equal to the contact to be compared
	 */
	@Override
	public boolean equals(Object o) {
		// Equality depends only on the inherited id, so names and numbers play no part.
		return (this == o)
				|| ((o instanceof ExtendedContact) && (this.id == ((ExtendedContact) o).id));
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Concatenate all contact numbers (Sip phone, conference number, home
	 * number, mobile number, extension number)
	 * 
	 * @return the list with all contact numbers
	 */
	public ArrayList<Communication> getAllNumbers() {
		// Builds a new list on each call in the order sip, conference, home, mobile, extension;
		// work and other numbers are not included. The elements are the contact's own entries, so
		// changing one changes the contact.
		ArrayList<Communication> allNumbersList = new ArrayList<Communication>();
		allNumbersList.addAll(sipPhoneList);
		allNumbersList.addAll(confNumberList);
		allNumbersList.addAll(homePhoneList);
		allNumbersList.addAll(mobilePhoneList);
		allNumbersList.addAll(extNumberList);
		return allNumbersList;
	}

}
