/*
 * Callback that receives one contact after its presence or vCard changes.
 */
package com.welmelin.android.common.module;

import com.belrito.xmpp.android.core.contacts.Contact;

public interface OnContactChangedEventListener {
	public void onContactChanged(Contact contact);
}
