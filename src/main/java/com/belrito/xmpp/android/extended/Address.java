/*
 * Immutable postal address, set once in the constructor; ContactStoreWriter writes each non-empty
 * part as its own element and skips the whole address when it is null.
 */
package com.belrito.xmpp.android.extended;

/**
 * Postal address of an address book contact. Any part may be null.
 */
public class Address {

    private String street;
    private String postalCode;
    private String city;
    private String country;

    /**
     * Parts are stored as given, with no trimming or checks.
     */
    public Address(String street, String postalCode, String city, String country) {
        this.street = street;
        this.postalCode = postalCode;
        this.city = city;
        this.country = country;
    }

    public String getStreet() {
        return street;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }
}
