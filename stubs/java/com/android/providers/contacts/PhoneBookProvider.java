/*
 * Answers contact queries from a fixed two-entry table and ignores selection, selection arguments
 * and sort order, all of which the device's contacts provider applies; rows come back in table
 * order.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts), which the host
 * lacks: a fixed phone book of one number per contact, read-only. It answers the contacts list,
 * the phone numbers, the name filter (contacts/filter/NAME, part of the name), the number filters
 * (data/phones/filter/NUMBER and phone_lookup/NUMBER, the same digits at the end) with the columns
 * asked for; any other query gets no rows. A test registers it with
 * Robolectric.setupContentProvider(PhoneBookProvider.class, ContactsContract.AUTHORITY).
 */
public class PhoneBookProvider extends ContentProvider {

    /** id, display name, mobile number */
    static final String[][] PHONE_BOOK = {
        { "1", "Brenda Baker", "+15551230001" },
        { "2", "Frank Fischer", "+1 555 000 1006" },
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[0]);
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        boolean contacts = first.equals("contacts") && (path.size() == 1 || path.get(1).equals("filter"));
        boolean phones = first.equals("data") && path.size() > 1 && path.get(1).equals("phones") || first.equals("phone_lookup");
        String filter = path.size() > 1 && (path.get(path.size() - 2).equals("filter") || first.equals("phone_lookup"))
                ? uri.getLastPathSegment() : null;
        Set<String> seen = new HashSet<String>();
        for (String[] row : PHONE_BOOK) {
            boolean match = filter == null
                    || (phones ? digits(row[2]).endsWith(digits(filter)) && digits(filter).length() > 0
                            : row[1].toLowerCase().contains(filter.toLowerCase()));
            if ((contacts || phones) && match && seen.add(row[0])) {
                Object[] values = new Object[cursor.getColumnCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = value(cursor.getColumnName(i), row);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    private static Object value(String column, String[] row) {
        if (column.equals(ContactsContract.Contacts._ID) || column.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)) {
            return row[0];
        } else if (column.equals(ContactsContract.Contacts.DISPLAY_NAME)) {
            return row[1];
        } else if (column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER)) {
            return row[2];
        } else if (column.equals(ContactsContract.CommonDataKinds.Phone.TYPE)) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        } else if (column.equals(ContactsContract.Contacts.HAS_PHONE_NUMBER)) {
            return 1;
        }
        return null;
    }

    private static String digits(String number) {
        return number.replaceAll("[^0-9]", "");
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, where the device's contacts provider returns a MIME type for
        // its contacts and data URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the stand-in phone book is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the stand-in phone book is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the stand-in phone book is read-only");
    }
}
