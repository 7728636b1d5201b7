/*
 * Fetches an authenticated URL through HttpRetriever and returns the whole body as bytes.
 */
package com.welmelin.android.common.util;

import android.content.Context;

import com.welmelin.android.common.xsi.HttpRetriever;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

public class HttpClientUtils
{
    /**
     * HTTP GET with Basic authentication through HttpRetriever. Returns the response body as UTF-8
     * bytes, or null when there is no response.
     */
    public static byte[] doHttpGetWithAuthentication(Context context, String url, String username,
        String password) throws IOException
    {
        Reader reader = new HttpRetriever().get(url, username, password);
        if (reader == null)
        {
            return null;
        }
        StringWriter body = new StringWriter();
        // Reads in chunks of 4096 chars until read returns -1; the finally block closes the reader
        // even when a read throws.
        char[] buffer = new char[4096];
        int count;
        try
        {
            while ((count = reader.read(buffer)) != -1)
            {
                body.write(buffer, 0, count);
            }
        }
        finally
        {
            reader.close();
        }
        // The characters the reader decoded are encoded again as UTF-8, so é, for example, becomes
        // two bytes.
        return body.toString().getBytes("UTF-8");
    }
}
