/*
 * Holds one phone number with its type and label, fixed at construction; only the number is
 * readable from outside.
 */
package com.belrito.xmpp.android.core.contacts;

/**
 * One phone number of a phone book contact, with its Phone.TYPE and label.
 */
public class ContactPhoneInfo {

    private String number;
    private int type;
    private String label;

    public ContactPhoneInfo(String number, int type, String label) {
        this.number = number;
        this.type = type;
        this.label = label;
    }

    public String getNumber() {
        return number;
    }
}
