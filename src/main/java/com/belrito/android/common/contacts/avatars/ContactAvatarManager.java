/*
 * Treats an avatar key as a phone number, looks up the matching device contact and decodes that
 * contact's photo at a reduced scale. As the base class's bitmap source it runs on the background
 * loader thread, and it returns null when there is no contact, no photo or an error.
 */
package com.belrito.android.common.contacts.avatars;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import com.belrito.xmpp.android.core.util.ImageScaleUtils;

import java.io.InputStream;

public class ContactAvatarManager extends AvatarManager {
    private Context ctx;

    public ContactAvatarManager(Context ctx) {
        this.ctx = ctx;
    }
    
    @Override
    protected Bitmap getBitmap(String key) {
        Bitmap bitmap = null;
        // The key is URL-encoded and appended to the phone lookup filter URI, so the provider
        // matches it as a phone number.
        Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(key));
        Uri photoUri = null;
        ContentResolver cr = ctx.getContentResolver();
        Cursor contact = null;
        if(cr != null) {
        	contact = cr.query(phoneUri, new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null); 
        }
        // When several contacts share the number, only the first row is used.
        if (contact != null && contact.moveToFirst()) {
            long userId = contact.getLong(contact.getColumnIndex(ContactsContract.Contacts._ID));
            photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, userId);
        }

        if (photoUri != null) {
            // The photo stream is opened twice because the first pass only measures the image to
            // get the scale factor.
            try {
                InputStream factorIS = ContactsContract.Contacts.openContactPhotoInputStream(cr, photoUri);
                int factor = ImageScaleUtils.getDownloadScaleFactor(factorIS);
                factorIS.close();

                InputStream drawableIS = ContactsContract.Contacts.openContactPhotoInputStream(cr, photoUri);
                bitmap = ImageScaleUtils.getAvatarBitmap(factor, drawableIS);
                drawableIS.close();
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        if(contact != null) {
            contact.close();
        }
        
        return bitmap;
    }
}
