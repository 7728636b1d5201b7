/*
 * Serializable value holder for one address-book match found by phone number: display name,
 * number, photo id, lookup key and starred flag. Fields default to an empty name and number, photo
 * id 0, a null lookup key and not favorite. Callers see these defaults whenever the matching
 * provider column is null.
 */
package com.belrito.xmpp.android.core.contacts;

import java.io.Serializable;

public class ContactInfo implements Serializable {
	private static final long serialVersionUID = -2219712407539293190L;
	private String displayName = "";
	private String number = "";
	private long photoId = 0;
	private String lookupKey = null;
	private boolean isFavorite = false;
	
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}

	public void setPhotoId(long photoId) {
		this.photoId = photoId;
	}
	public long getPhotoId() {
		return photoId;
	}
	public void setLookupKey(String lookupKey) {
		this.lookupKey = lookupKey;
	}
	public String getLookupKey() {
		return lookupKey;
	}
	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}
	public boolean isFavorite() {
		return isFavorite;
	}
}
