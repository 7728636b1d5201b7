/*
 * Named, ordered group that keeps its member contacts in a mutable list, which getContacts hands
 * out directly. Equality and hash code use only the id, so two Group objects with the same id
 * count as the same group in lists and hash sets.
 */
package com.belrito.xmpp.android.extended;

import com.belrito.xmpp.android.core.contacts.UriItem;

import java.util.ArrayList;

/**
 * A named group of address book contacts. The favorites group keeps the default id.
 */
public class Group extends UriItem {

    /**
     * ContactStoreWriter writes this order out as the q attribute.
     */
    private int order;

    private ArrayList<ExtendedContact> contacts = new ArrayList<ExtendedContact>();

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public ArrayList<ExtendedContact> getContacts() {
        return contacts;
    }

    public void addContact(ExtendedContact contact) {
        // There is no duplicate check, so adding the same contact twice keeps two entries.
        contacts.add(contact);
    }

    /**
     * ExtendedContact equality is by id, so a copy of the contact removes it too.
     */
    public void removeContact(ExtendedContact contact) {
        // List.remove drops only the first equal entry, so a contact that was added twice stays in
        // the list once.
        contacts.remove(contact);
    }

    /**
     * Groups are identified by id, so an edited copy replaces the stored group in Addressbook.
     */
    @Override
    public boolean equals(Object o) {
        return (this == o) || ((o instanceof Group) && this.id == ((Group) o).id);
    }

    @Override
    public int hashCode() {
        return id;
    }
}
