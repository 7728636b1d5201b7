/*
 * Utility functions for the client: input validation with regular expressions, reading app and
 * device identity, and building strings from resources. getApplicationVersion feeds the XMPP
 * resource id, the user agent and the version label. getDeviceId feeds generateXmppResourceId.
 * createUserAgentString stores its result in the shared static userAgentString, which
 * getUserAgentString reads, so it must run first or callers get the fixed fallback.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import com.belrito.android.common.R;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonFunction
{
    
    /**
     * Valid phone number pattern:
     * \+? start with 0 or 1 +
     * [a-zA-Z0-9]* Any number of uppercase Letters, lowercase
     * Letters, or Digits
     * An empty string is accepted.
     */
    public static boolean matcherPhoneNumber(String str)
    {
        // Empty or null input counts as valid, so an optional field can be left blank.
        if (TextUtils.isEmpty(str))
            return true;
        
        // matches() must cover the whole string, so "+12ab" passes but "1+2" fails because '+' is
        // allowed only as the first character.
        String regx = "\\+?[a-zA-Z0-9]*";
        Pattern ptn = Pattern.compile(regx);
        Matcher mc = ptn.matcher(str);
        return mc.matches();
    }
    
    /**
     * Valid characters pattern:
     * \+? start with 0 or 1 +
     * [a-zA-Z0-9._@+~!*-]* Any number of uppercase Letters, lowercase
     * Letters, Digits, or one of . _ @ + ~ ! * -
     * An empty string is accepted.
     */
    public static boolean matcherCharacters(String str)
    {
        if (TextUtils.isEmpty(str))
            return true;
        
        // Unlike the phone pattern, '+' is also inside the class here, so "a+b" passes as well as
        // "+ab".
        String regx = "\\+?[a-zA-Z0-9._@+~!*-]*";
        Pattern ptn = Pattern.compile(regx);
        Matcher mc = ptn.matcher(str);
        return mc.matches();
    }
    
    /**
     * Valid characters pattern:
     * \+? start with 0 or 1 +
     * [@a-zA-Z0-9._]* Any number of uppercase Letters, lowercase
     * Letters, Digits, @, . or _
     * An empty string is accepted.
     */
    public static boolean matcherCharactersUsernameAndDomain(String str)
    {
        if (TextUtils.isEmpty(str))
            return true;
        
        String regx = "\\+?[@a-zA-Z0-9._]*";
        Pattern ptn = Pattern.compile(regx);
        Matcher mc = ptn.matcher(str);
        return mc.matches();
    }
    
    /**
     * Remove special characters like # * and so on.
     * @param str String to be processed.
     * @return The trimmed string without the listed special characters.
     */
    public static String removeSpecialChar(String str)
    {
        // Each listed character is removed wherever it appears, then the ends are trimmed; for
        // example "a#b c! " becomes "ab c".
        Pattern ptn = Pattern.compile("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~!@#?%……&*()——+|{}]");
        Matcher mc = ptn.matcher(str);
        return mc.replaceAll("").trim();
    }
    
    public static boolean compareRegx(String str, String regx)
    {
        // The pattern is compiled on every call and must match the entire string, not a substring.
        Pattern ptn = Pattern.compile(regx);
        Matcher mc = ptn.matcher(str);
        return mc.matches();
    }
    
    public static String getApplicationVersion(Context context)
    {
        // Returned unchanged when the app's own package cannot be found.
        String versionStr = "1.0";
        PackageManager pkgMgr = context.getPackageManager();
        
        try
        {
            PackageInfo pkgInf =
                pkgMgr.getPackageInfo(context.getPackageName(), 0);
            versionStr = pkgInf.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(Log.getTagClient(CommonFunction.class), "", e);
        }
        
        return versionStr;
    }
    
    public static String getDeviceId(Context ctx)
    {
        // Stays null if the telephony lookup throws for any reason; generateXmppResourceId relies
        // on that null to switch to its fallback.
        String deviceId = null;
        
        try
        {
            TelephonyManager tMgr =
                (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tMgr.getDeviceId();
        }
        catch (Exception e)
        {
            Log.e(Log.getTagClient(CommonFunction.class), "", e);
        }
        
        return deviceId;
    }
    
    public static String generateXmppResourceId(Context ctx)
    {
        String resId = getDeviceId(ctx);
        if (resId == null)
        {
            // Devices without a readable device id use the model name instead, so the value is
            // shared by devices of the same model.
            resId = Build.MODEL;
        }
        // Stays null if the resource lookup fails.
        String ret = null;
        resId = SHA1.encrypt(resId);
        
        try
        {
            // The format resource receives the app version and the value from SHA1.encrypt, in
            // that order.
            ret =
                ctx.getResources()
                    .getString(R.string.xmpp_resource_id, getApplicationVersion(ctx),
                        resId);
        }
        catch (Resources.NotFoundException e)
        {
            Log.e(Log.getTagClient(CommonFunction.class), "", e);
        }
        
        return ret;
    }
    
    public static String userAgentString = null;
    
    public static void createUserAgentString(Context ctx)
    {
        try
        {
            // Arguments are passed in the order app version, OS release, device model, matching
            // the placeholders of user_agent_string.
            userAgentString =
                ctx.getResources()
                    .getString(R.string.user_agent_string,
                        getApplicationVersion(ctx), Build.VERSION.RELEASE,
                        Build.MODEL);
        }
        catch (Resources.NotFoundException e)
        {
            Log.e(Log.getTagClient(CommonFunction.class), "", e);
        }
    }
    
    public static String getUserAgentString()
    {
        // Falls back to a fixed name when createUserAgentString has not run or its resource lookup
        // failed.
        return userAgentString != null ? userAgentString
            : "Belrito-Android-Client";
    }
    
    public static CharSequence getFormattedVersionString(final Context context)
    {
        final String versionString =
            context.getString(R.string.app_copyright_version) + " "
                + CommonFunction.getApplicationVersion(context);
        
        return versionString;
    }
    
    private static CharSequence getHelplinkString(Context context,
        final String versionString)
    {
        SpannableStringBuilder stringbuider = new SpannableStringBuilder();
        // The version text is added first, so the help link, if any, follows it after a separator.
        stringbuider.append(versionString);
        
        String helplinkText = UCSharedPreference.getHelpUrl();
        
        String htmltext = "";
        if (!TextUtils.isEmpty(helplinkText))
        {
            CharSequence helplink = context.getText(R.string.helphtmllink_custom);
            stringbuider.append(" · ");
            stringbuider.append(SpannableString.valueOf(helplink));
            // The spans are turned into HTML before String.format runs, so the help URL and
            // pre_help text fill the format placeholders inside the markup, and the result is then
            // parsed back into styled text.
            htmltext = Html.toHtml(stringbuider);
            
            return Html.fromHtml(String.format(htmltext, helplinkText,
                context.getString(R.string.pre_help)));
        }
        else
        {
            htmltext = Html.toHtml(stringbuider);
            // With no help URL, the text is still passed through String.format and HTML, so both
            // branches return the same kind of styled text.
            return Html.fromHtml(String.format(htmltext));
        }
    }
    
}
