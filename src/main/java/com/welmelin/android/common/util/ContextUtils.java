/*
 * Static helpers that need a Context: hiding the soft keyboard for a view's window, checking phone
 * support, and starting the SMS screen.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belrito.android.common.utils.IntentUtils;

public class ContextUtils
{
    public static void hideSoftInput(Context context, View view)
    {
        InputMethodManager imm =
            (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard however it was opened; the token ties the request to the
        // view's window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    
    public static boolean hasPhoneCapabilities(Context context)
    {
        return NativeCallUtils.hasMobilePhoneFunctionality();
    }
    
    /**
     * Opens the messaging app with the number filled in.
     */
    public static void sendSmsMms(Context context, String number)
    {
        context.startActivity(IntentUtils.getSmsIntent(number));
    }
}
