/*
 * Sends GET requests through open, which attaches the cookies kept for the URI, stores the ones
 * the reply sets and rejects replies other than 200 before call or callImage reads the body. One
 * CookieManager per instance holds the session, so calls must share an instance to share it, and
 * shutdown clears it.
 */
package com.ralvetro.turkcellsdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.ralvetro.turkcellsdk.exception.BadHttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * The SDK's HTTP client: GET requests that keep the cookies the server sets (its session, which
 * ties a captcha to the purchase that quotes it) from one call to the next.
 */
public class HttpCall {
	/**
	 * A null store makes CookieManager use its default in-memory store; ACCEPT_ALL keeps every
	 * cookie the server sets.
	 */
	private CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	/**
	 * Returns the body as UTF-8 text.
	 */
	public String call(String url) throws IOException, BadHttpResponse
	{
		HttpURLConnection conn = open(url);
		try
		{
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// Gathers the whole body in 4096-byte chunks before decoding, so a multibyte character
			// split across two chunks still decodes correctly.
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally
		{
			// Disconnecting in finally releases the connection both on success and on a read
			// failure.
			conn.disconnect();
		}
	}

	/**
	 * Returns null when the body is not a decodable image.
	 */
	public Bitmap callImage(String url) throws IOException, BadHttpResponse
	{
		HttpURLConnection conn = open(url);
		try
		{
			return BitmapFactory.decodeStream(conn.getInputStream());
		} finally
		{
			conn.disconnect();
		}
	}

	/**
	 * Ends the session: the cookies kept so far are dropped.
	 */
	public void shutdown()
	{
		cookieManager.getCookieStore().removeAll();
	}

	/**
	 * Sends the kept cookies, keeps the ones the reply sets and rejects any status but 200.
	 */
	private HttpURLConnection open(String url) throws IOException, BadHttpResponse
	{
		URI uri = URI.create(url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Asks the manager for the Cookie header it would send to this URI; the empty map passes
		// no other request headers.
		List<String> cookies = cookieManager.get(uri, new HashMap<String, List<String>>()).get("Cookie");
		if (cookies != null && !cookies.isEmpty())
		{
			conn.setRequestProperty("Cookie", TextUtils.join("; ", cookies));
		}
		// getResponseCode sends the request, so the Cookie header must be set before this line.
		int responseCode = conn.getResponseCode();
		// Cookies are stored even from a failed reply, so a reply other than 200 can still update
		// the session.
		cookieManager.put(uri, conn.getHeaderFields());
		if (responseCode != HttpURLConnection.HTTP_OK)
		{
			conn.disconnect();
			throw new BadHttpResponse(responseCode);
		}
		return conn;
	}
}
