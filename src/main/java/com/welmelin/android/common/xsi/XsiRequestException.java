/*
 * Checked exception for a failed XSI request; it carries only a message, with no cause or error
 * code.
 */
package com.welmelin.android.common.xsi;

/**
 * Exception for a failed XSI request.
 */
public class XsiRequestException extends Exception {

    private static final long serialVersionUID = 7499928476600876240L;

    /**
     * Construct an XsiRequestException.
     * 
     * @param msg
     *            - error message
     */
    public XsiRequestException(String msg) {
        super(msg);
    }
}
