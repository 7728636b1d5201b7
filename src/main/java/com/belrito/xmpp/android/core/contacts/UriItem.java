/*
 * Base for items that have an int id and a name; the id's value tells a new item (-1) from a
 * temporary one (below -1) or a permanent one.
 */
package com.belrito.xmpp.android.core.contacts;

/**
 * An item with an id and a name. A new item has the default id; Addressbook gives such a contact a
 * temporary id (-10, -11, ...) and later a permanent one (0 and up).
 */
public class UriItem {

    private static final int DEFAULT_ID = -1;

    protected int id = DEFAULT_ID;

    protected String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean hasDefaultId() {
        return id == DEFAULT_ID;
    }

    /**
     * True while the item holds a temporary id.
     */
    public boolean isTemp() {
        // Any id below -1 counts, so -10 and -11 are temporary while -1 and 0 are not.
        return id < DEFAULT_ID;
    }
}
