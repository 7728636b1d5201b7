/*
 * Maps presence states and resource names to drawable ids and display strings. Numeric states
 * follow one mapping throughout (100 available, 3 away, 5 busy, anything else offline); XMPP
 * contacts that are not subscribed get a separate "requested" icon or "unsubscribed" text. SIP
 * SIMPLE states are looked up as enum values from their text. getResourceText builds on
 * getResourceId to read strings named in "@type/name" form.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.content.res.Resources;

import com.belrito.android.common.R;
import com.belrito.android.sipsimple.SipSimpleUserPresenceState;
import com.welmelin.android.common.bo.XMPPContact;

public class ResUtils
{
    /**
     * get the status showing resource id
     * @param status status text
     * @return drawable resource id, or 0 for an unknown status
     */
    public static int getStatusResId(String status)
    {
        // status must be non-null. Case is ignored, and a status not listed returns 0.
        int resId = 0;
        
        if (status.equalsIgnoreCase("unknown"))
        {
            // "unknown" is shown with the available icon, not the offline one.
            resId = R.drawable.status_available;
        }
        else if (status.equalsIgnoreCase("away"))
        {
            resId = R.drawable.status_away;
        }
        else if (status.equalsIgnoreCase("busy"))
        {
            resId = R.drawable.status_busy;
        }
        else if (status.equalsIgnoreCase("invisible"))
        {
            // "invisible", "offline", "unavailable" and "appear" all share the offline icon.
            resId = R.drawable.status_offline;
        }
        else if (status.equalsIgnoreCase("offline")
            || status.equalsIgnoreCase("unavailable"))
        {
            resId = R.drawable.status_offline;
        }
        else if (status.equalsIgnoreCase("appear"))
        {
            resId = R.drawable.status_offline;
        }
        else if (status.equalsIgnoreCase("available")
            || status.equalsIgnoreCase("chat"))
        {
            resId = R.drawable.status_available;
        }
        else if (status.equalsIgnoreCase("xa") || status.equalsIgnoreCase("dnd"))
        {
            // "xa" and "dnd" share the busy icon with "busy".
            resId = R.drawable.status_busy;
        }
        
        return resId;
    }
    
    public static String getResourceText(Context ctx, String resName)
    {
        // A name that is not in "@type/name" form, or does not resolve, gets id 0 and is returned
        // as it was given.
        int idTag = getResourceId(ctx, resName);
        
        if (idTag > 0)
        {
            return ctx.getString(idTag);
        }
        
        return resName;
    }
    
    public static int getResourceId(Context ctx, String resName)
    {
        int resId = 0;
        
        // Resource format @type/name
        if (resName != null && resName.length() > 1 && resName.length() > 0
            && resName.charAt(0) == '@')
        {
            // "@string/app_name" splits into type "string" and name "app_name"; "@a/b/c" has three
            // parts and yields 0.
            String[] parts = resName.substring(1).split("/"); //$NON-NLS-1$
            
            if (parts.length == 2)
            {
                Resources res = ctx.getResources();
                String pkg = ctx.getPackageName();
                
                // getIdentifier returns 0 when no resource of that type and name exists in the
                // app's package.
                resId = res.getIdentifier(parts[1], parts[0], pkg);
            }
        }
        
        return resId;
    }
    
    /**
     * get the status showing resource id
     * @param contactStatus contact presence state
     * @return drawable resource id
     */
    public static int getStatusResId(int contactStatus)
    {
        // Any state other than 100, 3 or 5 keeps the offline icon.
        int resId = R.drawable.status_offline;
        
        switch (contactStatus)
        {
            case 100:
            {
                resId = R.drawable.status_available;
                break;
            }
            
            case 3:
            {
                resId = R.drawable.status_away;
                break;
            }
            
            case 5:
            {
                resId = R.drawable.status_busy;
                break;
            }
        }
        
        return resId;
    }
    
    /**
     * get the status showing resource id for XMPP account
     * @param xmppContact the XMPP contact
     * @param xmppUserPresenceState presence state of the contact
     * @return drawable resource id
     */
    public static int getXMPPStatusResId(XMPPContact xmppContact,
        int xmppUserPresenceState)
    {
        // Contacts that are not subscribed always show the requested icon, whatever their presence
        // state.
        int resId = R.drawable.status_requested;
        
        if (xmppContact.isSubscribed())
        {
            switch (xmppUserPresenceState)
            {
                case 3:
                {
                    resId = R.drawable.status_away;
                    break;
                }
                
                case 100:
                {
                    resId = R.drawable.status_available;
                    break;
                }
                
                case 5:
                {
                    resId = R.drawable.status_busy;
                    break;
                }
                
                default:
                {
                    resId = R.drawable.status_offline;
                    break;
                }
            }
        }
        
        return resId;
    }
    
    public static int getSipSimpleStatusResId(String sipSimpleUserPresenceState)
    {
        // Stays as the available icon for any enum value the switch does not list.
        int resId = R.drawable.status_available;
        
        SipSimpleUserPresenceState userPresenceState =
            SipSimpleUserPresenceState.searchByAssociatedText(sipSimpleUserPresenceState);
        
        switch (userPresenceState)
        {
            case UNKNOWN:
            case OFFLINE:
            {
                resId = R.drawable.status_offline;
                break;
            }
            
            case DND:
            {
                resId = R.drawable.status_busy;
                break;
            }
            
            case AWAY:
            case IDLE:
            {
                resId = R.drawable.status_away;
                break;
            }
            
            case ONLINE:
            {
                resId = R.drawable.status_available;
                break;
            }
        }
        
        return resId;
    }
    
    public static String getXMPPStatusText(Context ctx,
        XMPPContact xmppContact)
    {
        // Unsubscribed contacts show this text; subscribed ones are passed to the numeric overload
        // with their stored state.
        String text = ctx.getString(R.string.xmppcontactunsubscribed);
        
        if (xmppContact.isSubscribed())
        {
            text =
                getXMPPStatusText(ctx, xmppContact.getXmppPresenceState());
        }
        
        return text;
    }
    
    public static String getXMPPStatusText(Context ctx, int presenceState)
    {
        // Uses the same numeric mapping as getStatusResId(int); other states read as offline.
        String text = ctx.getString(R.string.offline);
        
        switch (presenceState)
        {
            case 3:
            {
                text = ctx.getString(R.string.away);
                break;
            }
            
            case 100:
            {
                text = ctx.getString(R.string.available);
                break;
            }
            
            case 5:
            {
                text = ctx.getString(R.string.busy);
                break;
            }
        }
        
        return text;
    }
    
    public static String getSipSimpleStatusText(Context ctx,
        String sipSimpleUserPresenceState)
    {
        SipSimpleUserPresenceState userPresenceState;
        if (sipSimpleUserPresenceState == null)
        {
            // A missing state is shown as offline so the UI can avoid a crash
            userPresenceState = SipSimpleUserPresenceState.OFFLINE;
        }
        else
        {
            userPresenceState =
                SipSimpleUserPresenceState.searchByAssociatedText(sipSimpleUserPresenceState);
        }
        
        Resources res = ctx.getResources();
        
        // Used as the result when no configured value matches any of the state's texts.
        String text = userPresenceState.getAssociatedText();
        
        // The two arrays are parallel: the entry at index i in sip_simple_status_text is the label
        // for the value at index i here.
        String[] status_values =
            res.getStringArray(R.array.sip_simple_status_text_value);
        String[] status_txt =
            res.getStringArray(R.array.sip_simple_status_text);
        
        // Finds the first configured value, ignoring case, that equals any text tied to the state.
        // Setting i to the length along with break ends both loops at that first match.
        for (int i = 0; i < status_values.length; i++)
        {
            for (String tempText : userPresenceState.getAssociatedTexts())
            {
                if (tempText.equalsIgnoreCase(status_values[i]))
                {
                    text = status_txt[i];
                    i = status_values.length;
                    break;
                }
            }
        }
        
        return text;
    }
    
}
