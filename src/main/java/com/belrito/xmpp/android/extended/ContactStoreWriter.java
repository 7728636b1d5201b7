/*
 * Turns an Addressbook into contact-storage XML by building a string, and stores or loads such XML
 * per account in an app-private file. writeAddressbook walks the contacts, then the groups with
 * their member ids, then the favourite ids; appendContact and the smaller append helpers emit each
 * piece, dropping null attributes and empty elements and escaping all text. saveToFile writes the
 * book's own XML and only then records its timestamp; readFromFile reads the file back whole.
 */
package com.belrito.xmpp.android.extended;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.contacts.Contact;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Writes an Addressbook as the contact-storage XML that ContactStoreParser reads, and keeps the
 * last one per account in a private file. Contacts are written before groups and favourites, since
 * the parser looks group members up by contact id.
 */
public class ContactStoreWriter implements ContactStoreElements {

    private final static String TAG = Log.getTagClient(ContactStoreWriter.class);

    /**
     * The file name is this prefix plus the account, so each account has its own file, e.g.
     * contact_store_u1.
     */
    private static final String FILE_PREFIX = "contact_store_";

    /**
     * Builds the whole document in memory; the timestamp is written exactly as given and the
     * schema version comes from the book.
     */
    public static String writeAddressbook(Addressbook addressbook, String timestamp) {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(TAG_CONTACT_STORAGE);
        appendAttribute(buf, ATTRIBUTE_XMLNS, NAMESPACE);
        appendAttribute(buf, ATTRIBUTE_XMLNS_XSI, VALUE_XMLNS_XSI);
        appendAttribute(buf, ATTRIBUTE_XSI_NONAMESPACESCHEMALOCATION, VALUE_XSI_NONAMESPACESCHEMALOCATION);
        buf.append(">");

        buf.append("<").append(TAG_ADDRESSBOOK);
        appendAttribute(buf, ATTRIBUTE_TIMESTAMP, timestamp);
        appendAttribute(buf, ATTRIBUTE_SCHEMA_VERSION, String.valueOf(addressbook.getSchemaVersion()));
        buf.append(">");

        // Every contact must be an ExtendedContact; any other Contact subtype fails the cast with
        // a ClassCastException.
        buf.append("<").append(TAG_CONTACTS).append(">");
        for (Contact contact : addressbook.getContactList()) {
            appendContact(buf, (ExtendedContact) contact);
        }
        buf.append("</").append(TAG_CONTACTS).append(">");

        buf.append("<").append(TAG_GROUPS).append(">");
        for (Group group : addressbook.getGroupList()) {
            buf.append("<").append(TAG_GROUP);
            // Groups refer to members only by id, so each member must also appear in the contacts
            // section above.
            appendAttribute(buf, ATTRIBUTE_ID, String.valueOf(group.getId()));
            appendAttribute(buf, ATTRIBUTE_DISPLAY_NAME, group.getName());
            appendAttribute(buf, ATTRIBUTE_Q, String.valueOf(group.getOrder()));
            buf.append(">");
            for (ExtendedContact member : group.getContacts()) {
                buf.append("<").append(TAG_MEMBER);
                appendAttribute(buf, ATTRIBUTE_ID, String.valueOf(member.getId()));
                buf.append("/>");
            }
            buf.append("</").append(TAG_GROUP).append(">");
        }
        buf.append("</").append(TAG_GROUPS).append(">");

        buf.append("<").append(TAG_FAVOURITES).append(">");
        // Favourites are likewise written as bare ids that point back into the contacts section.
        for (ExtendedContact favourite : addressbook.getFavorites().getContacts()) {
            buf.append("<").append(TAG_FAVOURITE);
            appendAttribute(buf, ATTRIBUTE_ID, String.valueOf(favourite.getId()));
            buf.append("/>");
        }
        buf.append("</").append(TAG_FAVOURITES).append(">");

        // The closing tags mirror the opening order; a book with no contacts still yields empty
        // contacts, groups and favourites elements.
        buf.append("</").append(TAG_ADDRESSBOOK).append(">");
        buf.append("</").append(TAG_CONTACT_STORAGE).append(">");
        return buf.toString();
    }

    /**
     * Stores the address book for the account and records its timestamp as the one of the local
     * copy, so the next download check only fetches a newer server copy.
     */
    public static void saveToFile(Context ctx, Addressbook addressbook, String account) {
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE replaces any earlier file for the account and keeps it readable by this
            // app only.
            out = ctx.openFileOutput(FILE_PREFIX + account, Context.MODE_PRIVATE);
            out.write(addressbook.toXML().getBytes("UTF-8"));
            // The timestamp is recorded only after the write returns, so a failed write leaves the
            // old timestamp in place.
            ContactStoreTimestampUtils.setTimestampPreference(ctx, addressbook.getTimestamp(), account);
        } catch (Exception e) {
            // Failures are logged and not rethrown, so the method returns normally either way.
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // Closing in finally runs on both paths; a failure while closing is ignored.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns null when nothing is stored for the account.
     */
    public static String readFromFile(Context ctx, String account) {
        String result = null;
        FileInputStream in = null;
        // openFileInput throws FileNotFoundException when the account has no file; that catch is
        // silent and leaves result null.
        try {
            in = ctx.openFileInput(FILE_PREFIX + account);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            // Copies in 4096-byte chunks until read returns -1, then decodes the whole buffer as
            // UTF-8, the same encoding saveToFile used.
            while ((read = in.read(chunk)) != -1) {
                bytes.write(chunk, 0, read);
            }
            result = bytes.toString("UTF-8");
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            // Other read errors are logged and also make the method return null.
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Writes one contact element: id and type attributes, then the name, mail, web and address
     * elements, then one communication element per number, in a fixed order.
     */
    private static void appendContact(StringBuilder buf, ExtendedContact contact) {
        buf.append("<").append(TAG_CONTACT);
        appendAttribute(buf, ATTRIBUTE_ID, String.valueOf(contact.getId()));
        appendAttribute(buf, ATTRIBUTE_TYPE, contact.getType());
        buf.append(">");

        appendElement(buf, TAG_DISPLAY_NAME, contact.getName());
        appendElement(buf, TAG_FIRST_NAME, contact.getFirstName());
        appendElement(buf, TAG_LAST_NAME, contact.getLastName());
        appendElement(buf, TAG_EMAIL, contact.getEmail());
        appendElement(buf, TAG_WEB, contact.getWeb());
        Address address = contact.getAddress();
        // A null address writes none of the four address elements; a present one writes only its
        // non-empty parts.
        if (address != null) {
            appendElement(buf, TAG_STREET, address.getStreet());
            appendElement(buf, TAG_POSTAL_CODE, address.getPostalCode());
            appendElement(buf, TAG_CITY, address.getCity());
            appendElement(buf, TAG_COUNTRY, address.getCountry());
        }

        // Every list is checked against the same default number, so if one number sits in two
        // lists, both entries get default="true".
        String defaultNumber = contact.getDefaultNumber();
        // Each known list forces its own type on its entries, whatever type the Communication
        // itself holds.
        appendCommunications(buf, contact.getWorkPhoneList(), VALUE_WORK_PHONE, defaultNumber);
        appendCommunications(buf, contact.getHomePhoneList(), VALUE_HOME_PHONE, defaultNumber);
        appendCommunications(buf, contact.getMobilePhoneList(), VALUE_MOBILE_PHONE, defaultNumber);
        appendCommunications(buf, contact.getSipPhoneList(), VALUE_SIP, defaultNumber);
        appendCommunications(buf, contact.getConfNumberList(), VALUE_CONFERENCE_NUMBER, defaultNumber);
        appendCommunications(buf, contact.getExtNumberList(), VALUE_EXTENSION_NUMBER, defaultNumber);
        // other numbers keep their own type; a known type would move them to that list on reading
        appendCommunications(buf, contact.getOthernumberList(), null, defaultNumber);
        // Jids are plain strings, so they carry only the jid type and the default flag, with no
        // source, sequence or pins.
        for (String jid : contact.getJidList()) {
            appendCommunication(buf, VALUE_JID, null, null, null, null, jid, jid.equals(defaultNumber));
        }

        buf.append("</").append(TAG_CONTACT).append(">");
    }

    private static void appendCommunications(StringBuilder buf, ArrayList<Communication> list,
            String type, String defaultNumber) {
        for (Communication com : list) {
            String number = com.getNumber();
            // A null number is never the default, and a null defaultNumber matches nothing, since
            // equals(null) is false.
            boolean isDefault = number != null && number.equals(defaultNumber);
            // Only conference numbers carry the two pins; for every other type they are passed as
            // null and so left out.
            boolean isConference = VALUE_CONFERENCE_NUMBER.equals(type);
            // A null type falls back to the entry's own type, which is how the other-numbers list
            // is written.
            appendCommunication(buf, type != null ? type : com.getType(), com.getSource(),
                    com.getSequence(), isConference ? com.getPinOne() : null,
                    isConference ? com.getPinTwo() : null, number, isDefault);
        }
    }

    /**
     * An entry without a number is skipped, as the parser keeps only entries with text.
     */
    private static void appendCommunication(StringBuilder buf, String type, String source,
            String sequence, String pinOne, String pinTwo, String number, boolean isDefault) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        buf.append("<").append(TAG_COMMUNICATION);
        appendAttribute(buf, ATTRIBUTE_TYPE, type);
        appendAttribute(buf, ATTRIBUTE_SOURCE, source);
        appendAttribute(buf, ATTRIBUTE_SEQUENCE, sequence);
        appendAttribute(buf, ATTRIBUTE_PIN_ONE, pinOne);
        appendAttribute(buf, ATTRIBUTE_PIN_TWO, pinTwo);
        // The default attribute is written only when true; its absence means the entry is not the
        // default.
        if (isDefault) {
            appendAttribute(buf, ATTRIBUTE_DEFAULT, "true");
        }
        // The number is escaped, so characters such as & or < in it cannot break the markup.
        buf.append(">").append(StringUtils.escapeForXML(number));
        buf.append("</").append(TAG_COMMUNICATION).append(">");
    }

    private static void appendElement(StringBuilder buf, String tag, String text) {
        // Null and empty text write nothing, so the reader finds no element rather than an empty
        // one.
        if (!TextUtils.isEmpty(text)) {
            buf.append("<").append(tag).append(">").append(StringUtils.escapeForXML(text));
            buf.append("</").append(tag).append(">");
        }
    }

    private static void appendAttribute(StringBuilder buf, String name, String value) {
        // Null drops the attribute entirely, while an empty string still writes name=""; values
        // are escaped, e.g. A & B becomes A &amp; B.
        if (value != null) {
            buf.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value)).append("\"");
        }
    }
}
