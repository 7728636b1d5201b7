/*
 * Constants naming the XML elements, attributes and fixed values of the contact-store document,
 * shared by the parser, the writer and the private-data requests. NAMESPACE and
 * TAG_CONTACT_STORAGE identify the private-storage element that Addressbook reports as its element
 * name and namespace.
 */
package com.belrito.xmpp.android.extended;

public interface ContactStoreElements {

    /**
     * ContactStoreDownloadThread uses this namespace for both the contact_storage request and the
     * timestamp request.
     */
    public static final String NAMESPACE = "bsft-private-storage";

    public static final String TAG_CONTACT_STORAGE = "contact_storage";

    public static final String TAG_ADDRESSBOOK = "addressbook";

    public static final String TAG_CONTACTS = "contacts";

    public static final String TAG_CONTACT = "contact";

    public static final String TAG_DISPLAY_NAME = "display_name";

    public static final String TAG_FIRST_NAME = "first_name";

    public static final String TAG_LAST_NAME = "last_name";

    public static final String TAG_STREET = "street";

    public static final String TAG_CITY = "city";

    public static final String TAG_COUNTRY = "country";

    public static final String TAG_POSTAL_CODE = "postal_code";

    public static final String TAG_EMAIL = "email";

    public static final String TAG_COMMUNICATION = "communication";

    public static final String VALUE_MOBILE_PHONE = "mobile_phone";

    public static final String VALUE_WORK_PHONE = "work_phone";

    public static final String VALUE_HOME_PHONE = "home_phone";

    public static final String VALUE_SIP = "sip";

    public static final String VALUE_JID = "jid";

    public static final String VALUE_EXTENSION_NUMBER = "extension_number";

    public static final String VALUE_CONFERENCE_NUMBER = "conference_number";

    public static final String ATTRIBUTE_TYPE = "type";

    public static final String ATTRIBUTE_ID = "id";

    public static final String ATTRIBUTE_Q = "q";

    public static final String ATTRIBUTE_SOURCE = "source";

    public static final String TAG_GROUPS = "groups";

    public static final String TAG_GROUP = "group";

    /**
     * Uses the same text as TAG_DISPLAY_NAME, so the same name appears as both an element and an
     * attribute.
     */
    public static final String ATTRIBUTE_DISPLAY_NAME = "display_name";

    public static final String ATTRIBUTE_DEFAULT = "default";

    public static final String TAG_MEMBER = "member";

    /**
     * The XML spelling is favourites, while Addressbook calls the group favorites; search for the
     * constant rather than the word.
     */
    public static final String TAG_FAVOURITES = "favourites";

    public static final String TAG_FAVOURITE = "favourite";

    public static final String TAG_WEB = "web";

    public static final String ATTRIBUTE_SCHEMA_VERSION = "schema-version";
    
    public static final String ATTRIBUTE_SEQUENCE = "sequence";
    
    /**
     * TimestampDataProvider uses this value as the element name and as the value key, while
     * shouldDownloadStorage requests the element by the literal "timestamp". Changing it would
     * break the match between the two.
     */
    public static final String ATTRIBUTE_TIMESTAMP = "timestamp";
    
    /**
     * Together with ATTRIBUTE_XMLNS_XSI and the two VALUE_ constants below, this ties the document
     * to contact_store.xsd under the standard XML Schema instance namespace.
     */
    public static final String ATTRIBUTE_XSI_NONAMESPACESCHEMALOCATION = "xsi:noNamespaceSchemaLocation";
    
    public static final String ATTRIBUTE_XMLNS_XSI = "xmlns:xsi";
    
    public static final String ATTRIBUTE_XMLNS = "xmlns";
    
    public static final String ATTRIBUTE_VERSION = "version";
    
    public static final String ATTRIBUTE_PIN_ONE = "pin1";
    
    public static final String ATTRIBUTE_PIN_TWO = "pin2";
    
    public static final String VALUE_XSI_NONAMESPACESCHEMALOCATION = "contact_store.xsd";
    
    public static final String VALUE_XMLNS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
}
