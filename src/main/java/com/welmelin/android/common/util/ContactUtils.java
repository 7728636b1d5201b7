package com.welmelin.android.common.util;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.welmelin.android.common.bo.XMPPContact;

/**
 * Helpers that turn tel:, sip: and XMPP addresses into display identities and contacts.
 */
public class ContactUtils
{
    private final static String CONTACT_TEL_FORMAT = "tel:";
    
    public final static String SIPURI_PREFIX = "sip:";
    
    /**
     * if contact is tel-uri, return the telephone number, else return the sip
     * account of the sipuri, but not including the host.
     */
    public static String getContactIndenty(String uri)
    {
        String identity;
        
        // Only a leading "tel:" selects this branch, but replace removes every occurrence.
        // "tel:+1555" gives "+1555", and "sip:alice@host" gives "alice".
        if (uri.indexOf(CONTACT_TEL_FORMAT) == 0)
        {
            identity = uri.replace(CONTACT_TEL_FORMAT, "");
        }
        else
        {
            identity = uri.replace(SIPURI_PREFIX, "");
            int index = identity.indexOf("@");
            
            // index > 0 keeps a string that starts with '@' unchanged instead of cutting it to "".
            if (index > 0)
            {
                identity = identity.substring(0, index);
            }
        }
        
        return identity;
    }
    
    /**
     * eliminate the "sip:" prefix and the part starting with ";" at the end of
     * SIP URI.
     * @param sipUri sip uri
     * @return contact uri with the "sip:" prefix or the part starting with ";"
     * in the end removed.
     */
    public static String getContactUri(String sipUri)
    {
        // "sip:bob@host;transport=tcp" gives "bob@host". lastIndexOf cuts only from the final ';',
        // so "a@h;x=1;y=2" gives "a@h;x=1". A ';' at position 0 is kept.
        String contactUri = sipUri;
        
        // need to remove the sip:
        if (contactUri.startsWith(SIPURI_PREFIX))
        {
            contactUri = contactUri.substring(SIPURI_PREFIX.length());
        }
        
        // need to remove the ;...
        int offset = contactUri.lastIndexOf(';');
        if (offset > 0)
        {
            contactUri = contactUri.substring(0, offset);
        }
        
        return contactUri;
    }
    
    public static XMPPContact createXMPPContact(String xmppUri, String displayName)
    {
        XMPPContact xmppContact = new XMPPContact();
        // "user@host/phone" gives "user@host". The new contact starts with type 0, subscription
        // "none" and presence 0.
        String uri = xmppUri;
        // drop the resource part of the JID
        if (uri.indexOf('/') != -1)
        {
            uri =
                uri.substring(
                    0,
                    (uri.indexOf('/') != -1) ? uri.indexOf('/') : uri.length());
        }
        xmppContact.setUri(uri);
        xmppContact.setContactType(0);
        xmppContact.setSubscriptionType("none");
        xmppContact.setXmppPresenceState(0);
        xmppContact.setName(displayName);
        
        return xmppContact;
    }
    
    public static String createSipUriWithDefaultDomain(Context ctx, String uri)
    {
        
        String sipUri = uri;
        // uri  is number only
        if (uri != null && uri.indexOf(SIPURI_PREFIX) < 0
            && uri.indexOf("@") < 0)
        {
            // Removes visual separators, so "555-1234" is formatted as "5551234".
            String number = PhoneNumberUtils.stripSeparators(uri);
            String domain =
                ClientCommonApplication.getInstance()
                    .getUCConfiguration()
                    .getDomain();
            
            sipUri = ctx.getString(R.string.sipuri, number, domain);
            
        }
        return sipUri;
    }
}
