/*
 * String checks that accept null: emptiness, whole-string e-mail and SIP uri matching, and a
 * case-insensitive index lookup.
 */
package com.welmelin.android.common.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class StringUtils
{
    /**
     * The domain needs no dot, so "user@localhost" matches as well.
     */
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*");
    
    /**
     * Allows an optional sip: or sips: prefix, a user part that may also hold . + = $ & * -, a
     * dotted host and an optional numeric port; sip:user@host:5060 matches, and so does user@host.
     */
    private static final Pattern SIP_URI =
        Pattern.compile("(sips?:)?[\\w.+=$&*-]+@[\\w-]+(\\.[\\w-]+)*(:\\d+)?");
    
    public static boolean isEmpty(String str)
    {
        return TextUtils.isEmpty(str);
    }
    
    public static boolean isMatchEMail(String str)
    {
        // matches() tests the whole string, so any text around an address makes it fail.
        return str != null && EMAIL.matcher(str).matches();
    }
    
    public static boolean isMatchSipUri(String str)
    {
        return str != null && SIP_URI.matcher(str).matches();
    }
    
    /**
     * Index of value in values ignoring case, or 0 (the first entry) when it is not there.
     */
    public static int indexof(CharSequence[] values, String value)
    {
        for (int i = 0; i < values.length; i++)
        {
            if (values[i].toString().equalsIgnoreCase(value))
            {
                return i;
            }
        }
        return 0;
    }
}
