/*
 * Checked exception with no message or cause, so callers must catch or declare it when an edit
 * cannot be applied.
 */
package com.belrito.xmpp.android.extended;

/**
 * Thrown when an entry of a contact cannot be edited (no such position or value).
 */
public class EditFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public EditFailedException() {
        super();
    }
}
