/*
 * Thin wrapper that hands the hashing to Smack's StringUtils.hash.
 */
package com.welmelin.android.common.util;

import org.jivesoftware.smack.util.StringUtils;

public class SHA1
{
    /**
     * SHA-1 of the UTF-8 text as lower-case hex.
     */
    public static String encrypt(String text)
    {
        return StringUtils.hash(text);
    }
}
