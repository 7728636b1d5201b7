/*
 * Models a chat contact of either XMPP or SIP Simple type, with URIs, a note and a numeric
 * presence status. getDisplayName falls back from the local name to a trimmed form of the URI.
 * compareTo orders contacts by status and then by name. equals matches on name and id.
 */
package com.belrito.xmpp.android.core.contacts;

import android.text.TextUtils;

/**
 * SipSimple aware contact
 * 
 */
public class Contact extends UriItem implements Comparable<Object> {

	/**
	 * Values for contactType. A new Contact has contactType 0, so isXmpp() is true until
	 * setContactType changes it.
	 */
	public static final int CHAT_CONTACT_XMPP = 0;
	public static final int CHAT_CONTACT_SIP_SIMPLE = 1;
	protected String sipUri;
	protected String uri;
	protected String note;
	protected int status;
	protected int contactType;
	

	public void setSipUri(String sipUri) {
		this.sipUri = sipUri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getSipUri() {
		return sipUri;
	}

	public String getUri() {
		return uri;
	}

	public String getNote() {
		return note;
	}

	
	

	public int getStatus() {
		return status;
	}
	

	
	
	public void setContactType(int contactType) {
		this.contactType = contactType;
	}

	/**
	 * True if this contact is of type XMPP.
	 * @return True if this contact is of type XMPP, else false.
	 */
	public boolean isXmpp() {
		return this.contactType == CHAT_CONTACT_XMPP;
	}

	/**
	 * True if this contact is of type SIP Simple.
	 * @return True if this contact is of type SIP Simple, else false.
	 */
	public boolean isSipSimple() {
		return this.contactType == CHAT_CONTACT_SIP_SIMPLE;
	}

	public void setLocalName(String name) {
		this.name = name; 
	}
	
	public String getLocalName() {
		return name;
	}
	
	/**
	 * Uses the local name when it is non-empty. Otherwise a leading tel: is stripped, so tel:12345
	 * gives 12345. Any other URI has sip: removed and is cut at the first @, so sip:user@host
	 * gives user. uri must be set whenever the name is empty.
	 */
	public String getDisplayName() {
		if (!TextUtils.isEmpty(this.name)) {
			return this.name;
		}
		String da = "";
		if (uri.indexOf("tel:") == 0) {
			da = uri.replace("tel:", "");
		}
		else {
		da = uri.replace("sip:", "");
		int ind = da.indexOf("@");
			if (ind > 0) {
				da = da.substring(0, ind);
			}
		}
		return da;
	}

	


	public boolean isOffline() {
		return (status == ContactStatus.CONTACT_STATUS_OFFLINE);
	}


	/**
	 * An equal uri gives 0. Otherwise the higher status comes first, so 100 against 0 returns -1.
	 * On equal status, names compare case-insensitively, using uri for a null name, and ties break
	 * case-sensitively, so Bob precedes bob. A non-Contact argument gives 1.
	 */
	public int compareTo(Object arg0) {
		
		if (arg0 instanceof Contact) {
			Contact lhs = (Contact) arg0;
			
			if (this.uri != null && this.uri.equals(lhs.uri))
				return 0;
			
			if (this.status == lhs.status) {
				int res;
				String thisName = this.name;
				String anotherName = lhs.name;
				if (thisName == null)
					thisName = this.uri;
				if (anotherName == null)
					anotherName = lhs.uri;
				
				res = String.CASE_INSENSITIVE_ORDER.compare(thisName,anotherName);
				if (res == 0) 
					res = thisName.compareTo(anotherName);
				return res;
				
			}
			
			return this.status > lhs.status ? -1 : 1;

		}
		return 1;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Contact))
			return false;
		Contact lhs = (Contact) o;

		// Null and empty names count as equal here, and uri plays no part, unlike in compareTo.
		return (isFieldEqual(this.name, lhs.name) && this.id == lhs.id);
	}

	private boolean isFieldEqual(String thisField, String anotherFiled) {
		return (TextUtils.isEmpty(thisField) && TextUtils
				.isEmpty(anotherFiled))
				|| (!TextUtils.isEmpty(thisField) && thisField
						.equals(anotherFiled));
	}

	@Override
	public String toString() {
		return "Contact [URI=" + this.uri + ", sipuri=" + this.sipUri + ", name=" + this.name +  ", status=" + this.status + "]";
	}
	
}
