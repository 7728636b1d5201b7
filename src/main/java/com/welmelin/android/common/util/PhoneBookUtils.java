/*
 * Adds a phone number to the device contacts. contactExistsInPhonebook looks the number up through
 * the contacts provider, and addToNativePhonebook uses the result to open the existing contact or
 * start an insert-or-edit screen with the number filled in.
 */
package com.welmelin.android.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class PhoneBookUtils
{
    /**
     * Returns the _ID of the first contact whose phone matches, or null when the number is empty,
     * no resolver is available or no row matches.
     */
    private static String contactExistsInPhonebook(Context context,
        String number)
    {
        String contactId = null;
        
        if (null != number && 0 < number.length())
        {
            // define the columns I want the query to return
            String[] projection = new String[] { ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME };
            
            // The number is URI-encoded so characters such as '+' or '#' stay within the path
            // segment of the filter URI.
            Uri contactUri =
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            
            // ask the system for the contact matching the given number
            Cursor contact = null;
            
            ContentResolver cr = context.getContentResolver();
            if (null != cr)
                contact = cr.query(contactUri, projection, null, null, null);
            
            // if the query returns 1 or more results
            // then we already have this number in our contact list
            if (contact != null && contact.moveToFirst())
            {
                // get the contact id
                contactId = contact.getString(
                    contact.getColumnIndex(ContactsContract.PhoneLookup._ID));
            }
            
            // The cursor is closed whether or not a row was read.
            if (null != contact)
                contact.close();
        }
        
        return contactId;
    }
    
    /**
     * Returns false only for a null or empty number; otherwise it starts one activity and returns
     * true.
     */
    public static boolean addToNativePhonebook(Context context, String number,
        String name)
    {
        if (null != number && 0 < number.length())
        {
            String contactid =
                PhoneBookUtils.contactExistsInPhonebook(context, number);
            
            if (null != contactid)
            {
                //Contact already exists, so open it for viewing
                Intent contactViewIntent =
                    new Intent(Intent.ACTION_VIEW);
                // The contact id is appended to the contacts URI, so the view screen opens on that
                // specific contact.
                Uri uri =
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                        String.valueOf(contactid));
                contactViewIntent.setData(uri);
                context.startActivity(contactViewIntent);
            }
            else
            {
                Intent contactAddIntent =
                    new Intent(Intent.ACTION_INSERT_OR_EDIT);
                // The number is stored as a mobile number; the user can still change it on the
                // edit screen.
                contactAddIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                contactAddIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                contactAddIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                
                // A null, empty or "Unknown" name is left out, so the screen opens with no name
                // filled in instead of that placeholder.
                if (null != name && 0 < name.length()
                    && !name.equals("Unknown"))
                {
                    contactAddIntent.putExtra(ContactsContract.Intents.Insert.NAME,
                        name);
                }
                
                context.startActivity(contactAddIntent);
            }
            
            return true;
        }
        else
            return false;
    }
}
