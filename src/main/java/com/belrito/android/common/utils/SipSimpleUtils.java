/*
 * Cuts a SIP URI down to its user part, and in the full version down to a local phone number.
 */
package com.belrito.android.common.utils;

public class SipSimpleUtils {

	private static final String SIP_PREFIX = "sip:";
	private static final String DOMAIN_IDENTIFIER = "@";
	private static final String PHONE_PREFIX = "+";
	private static final String PHONE_CODE = "90";

	/**
	 * Steps run in order: drop through "sip:", cut from the first "@", drop through the first "+",
	 * then remove a leading 90 if more than ten characters remain. Example:
	 * "sip:+905321234567@host" becomes "+905321234567", then "905321234567" (twelve characters),
	 * then "5321234567".
	 */
	public static String stripSipUri(String uri) {
		if (uri.contains(SIP_PREFIX)) {
			uri = uri.substring(uri.indexOf(SIP_PREFIX) + SIP_PREFIX.length());
		}
		if (uri.contains(DOMAIN_IDENTIFIER)) {
			uri = uri.substring(0, uri.indexOf(DOMAIN_IDENTIFIER));
		}
		if (uri.contains(PHONE_PREFIX)) {
			uri = uri.substring(uri.indexOf(PHONE_PREFIX) + PHONE_PREFIX.length());
		}
		// drop the country code from numbers long enough to carry one
		if ((uri.startsWith(PHONE_CODE))
				&& (uri.length() > 10)) {
			uri = uri.substring(uri.indexOf(PHONE_CODE) + PHONE_CODE.length());
		}
		return uri;
	}

	/**
	 * Stops after the first two steps of stripSipUri, so "sip:+905321234567@host" keeps its plus
	 * and code as "+905321234567".
	 */
	public static String partialStripSipUri(String uri) {
		if (uri.contains(SIP_PREFIX)) {
			uri = uri.substring(uri.indexOf(SIP_PREFIX) + SIP_PREFIX.length());
		}
		if (uri.contains(DOMAIN_IDENTIFIER)) {
			uri = uri.substring(0, uri.indexOf(DOMAIN_IDENTIFIER));
		}

		return uri;
	}
}
