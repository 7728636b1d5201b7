/*
 * Wraps an ExtendedVCard so callers read its SIP URI without reaching into the vCard itself.
 */
package com.belrito.xmpp.android.core;

/**
 * The loaded vCard of a roster entry, as kept in AppState.
 */
public class XMPPVCard {

    private ExtendedVCard vCard;

    public XMPPVCard(ExtendedVCard vCard) {
        this.vCard = vCard;
    }

    public String getSipUri() {
        return vCard.getSipUri();
    }
}
