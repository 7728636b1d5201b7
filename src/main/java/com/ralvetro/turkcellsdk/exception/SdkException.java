/*
 * Checked exception that pairs a message with an integer error code; wrapping another exception
 * sets the code to -1.
 */
package com.ralvetro.turkcellsdk.exception;

public class SdkException extends Exception {
    private static final long serialVersionUID = 7789772433505242019L;
    private int code;

    
    /**
     * @return error code of the exception
     */
    public int getCode(){
        return code;
    }

    public SdkException(Exception ex) {
        // Falls back to toString when the wrapped exception has no message, so its text is still
        // carried.
        super(ex.getMessage() != null ? ex.getMessage() : ex.toString());
        code = -1;
    }

    public SdkException(int code,String message) {
        super(message);
        this.code = code;
    }
}
