/*
 * Holds one contact's names, phone, extension, mobile, IM id and email, plus a type flag set by
 * ContactsData or the directory code. Equality and hashing use only seven of these fields and
 * treat null like empty, while ordering is by display name.
 */
package com.belrito.android.common.contacts;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

public class ContactInfo implements Comparable<ContactInfo> {

	/**
	 * An unset type stays 0 (ALL), so a fresh instance answers false to both isLocal and
	 * isDirectory.
	 */
	public static final int ALL = 0;
	public static final int ENTERPRISE = 1;
	public static final int LOCAL = 2;

	private String firstName;
	private String lastName;
	private String displayName;
	private String number;
	private String extension;
	private String mobile;
	private String impId;
	private String emailAddress;
	private String id;
	private int type;

	public ContactInfo() {
	}

	public String getNumber() {
		return number;
	}

	public String getExtension() {
		return extension;
	}

	public String getMobile() {
		return mobile;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Picks the first non-empty of number, extension and mobile and formats it with
	 * PhoneNumberUtils; returns "" when all three are null or empty.
	 */
	public String getDefaultNumber() {
		return !TextUtils.isEmpty(number) ? PhoneNumberUtils.formatNumber(number)
		        : !TextUtils.isEmpty(extension) ? PhoneNumberUtils.formatNumber(extension)
		                : !TextUtils.isEmpty(mobile) ? PhoneNumberUtils.formatNumber(mobile) : "";
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getImpId() {
		return impId;
	}

	public void setImpId(String impId) {
		this.impId = impId;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public boolean isLocal() {
		return type == LOCAL;
	}

	public boolean isDirectory() {
		return type == ENTERPRISE;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Compares display name, extension, id, IM id, number, mobile and email; first name, last name
	 * and type are ignored, so a local and an enterprise entry with identical data are equal.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = true;
		if (this != o) {
			if (!(o instanceof ContactInfo)) {
				result = false;
			} else {
				ContactInfo lhs = (ContactInfo) o;
				if (!(isFieldEqual(displayName, lhs.displayName))
				        || !(isFieldEqual(extension, lhs.extension))
				        || !(isFieldEqual(id, lhs.id))
				        || !(isFieldEqual(impId, lhs.impId))
				        || !(isFieldEqual(number, lhs.number))
				        || !(isFieldEqual(mobile, lhs.mobile))
				        || !(isFieldEqual(emailAddress, lhs.emailAddress))) {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Null and "" count as the same value: (null, "") gives true, ("a", "a") true, ("a", null)
	 * false.
	 */
	private boolean isFieldEqual(String thisField, String otherField) {
		return (TextUtils.isEmpty(thisField) && TextUtils.isEmpty(otherField))
		        || (!TextUtils.isEmpty(thisField) && thisField.equals(otherField));
	}

	// null hashes like an empty string, matching isFieldEqual
	private static int fieldHash(String field) {
		return field == null ? 0 : field.hashCode();
	}

	@Override
	public int hashCode() {
		// Combines exactly the seven fields that equals checks, so equal objects hash alike; the
		// order differs from equals, which does not affect correctness.
		int result = 71;
		result = 31 * result + fieldHash(displayName);
		result = 31 * result + fieldHash(extension);
		result = 31 * result + fieldHash(mobile);
		result = 31 * result + fieldHash(id);
		result = 31 * result + fieldHash(impId);
		result = 31 * result + fieldHash(number);
		result = 31 * result + fieldHash(emailAddress);
		return result;
	}

	/**
	 * Orders by display name with String.compareTo, which is case-sensitive, so "Zoe" sorts before
	 * "adam". Both display names must be non-null.
	 */
	@Override
	public int compareTo(ContactInfo another) {
		String firstName = this.displayName;
		String secondName = another.displayName;

		return firstName.compareTo(secondName);
	}
}
