/*
 * Presence levels for Contact.status; Contact.compareTo sorts larger values first, so online
 * contacts lead.
 */
package com.belrito.xmpp.android.core.contacts;

public interface ContactStatus {
	public static final int CONTACT_STATUS_OFFLINE = 0;
	public static final int CONTACT_STATUS_AWAY = 3;
	public static final int CONTACT_STATUS_BUSY = 5;
	public static final int CONTACT_STATUS_ONLINE = 100;


}
