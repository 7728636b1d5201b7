/*
 * Holds the error code and message of an XSI failure. When the code is one of the values listed in
 * localizeErrorMsg, the message is replaced by a localized app string; other codes keep the
 * message passed in. The application instance must exist whenever an object is built.
 */
package com.welmelin.android.common.xsi;

import android.content.Context;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;

public class XsiError {
	
    private int errorCode = -1;
    private String errorMessage;
    
    public XsiError(int code, String message) {
    	this.errorCode = code;
    	this.errorMessage = message;
    	
    	// Runs during construction, so getErrorMessage already returns the localized text.
    	localizeErrorMsg();
	}

    public void localizeErrorMsg() {
    	Context app =  ClientCommonApplication.getInstance();
    	
    	switch (errorCode) {
		case 1116:
			errorMessage = app.getString(R.string.bw_error_1116);
			break;
		case 5700:
			errorMessage = app.getString(R.string.bw_error_5700);
			break;
		case 6004:
			errorMessage = app.getString(R.string.bw_error_6004);
			break;
		case 4807:
			errorMessage = app.getString(R.string.bw_error_4807);
			break;
		case 111020:
			errorMessage = app.getString(R.string.bw_error_111020);
			break;
		case 111021:
			errorMessage = app.getString(R.string.bw_error_111021);
			break;
		case 111022:
			errorMessage = app.getString(R.string.bw_error_111022);
			break;
		case 111023:
			errorMessage = app.getString(R.string.bw_error_111023);
			break;
		case 111024:
			errorMessage = app.getString(R.string.bw_error_111024);
			break;
		case 111025:
			errorMessage = app.getString(R.string.bw_error_111025);
			break;	
		}
    	
    }
    
	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
    
}
