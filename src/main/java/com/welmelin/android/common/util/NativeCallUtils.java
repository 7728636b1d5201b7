package com.welmelin.android.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belrito.android.common.application.ClientCommonApplication;

public class NativeCallUtils
{
    /**
     * Show dialer with the provided telephone number
     * @param context
     * @param telephoneNum String of number
     */
    public static void prepopulateNativeDialer(Context context,
        String telephoneNum)
    {
        // An empty or null number does nothing. The intent has no FLAG_ACTIVITY_NEW_TASK, so
        // context is expected to be an Activity.
        if (!TextUtils.isEmpty(telephoneNum))
        {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:"
                + telephoneNum));
            context.startActivity(intent);
        }
    }
    
    /**
     * Does the platform have mobile phone functionality or not
     * @return true if functionality exists else false
     */
    public static boolean hasMobilePhoneFunctionality()
    {
        TelephonyManager tpm =
            (TelephonyManager) ClientCommonApplication.getInstance()
                .getSystemService(Context.TELEPHONY_SERVICE);
        
        // Any phone type other than PHONE_TYPE_NONE counts as having telephony.
        return (tpm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) ? false
            : true;
    }
}
