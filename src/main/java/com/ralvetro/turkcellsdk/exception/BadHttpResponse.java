/*
 * Checked exception whose message names the status, e.g. 404 gives "HTTP status 404".
 */
package com.ralvetro.turkcellsdk.exception;

/**
 * A reply whose HTTP status is not 200 OK.
 */
public class BadHttpResponse extends Exception {
	private static final long serialVersionUID = -3160474593466810711L;

	public BadHttpResponse(int statusCode) {
		super("HTTP status " + statusCode);
	}
}
