/*
 * Persists client settings as typed entries in the app's default SharedPreferences, with a setter
 * and a getter for each key. Setters write through an Editor and commit synchronously. Getters
 * return a fixed default when the key is absent, and that default decides first-run behaviour. A
 * few getters derive their result: the help URL and language fall back to resources or the device
 * locale, the password passes through CryptoUtils on write and read, and the server URL prefers
 * the build-time value over the stored one.
 */
package com.belrito.android.common.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.utils.CryptoUtils;
import com.belrito.android.utils.Log;

import java.util.Locale;

public class UCSharedPreference {

    /**
     * Used only when the stored password cannot be decrypted.
     */
    private static final String TAG = Log.getTagClient(UCSharedPreference.class);
    /**
     * The key strings are the names under which values sit on disk. Renaming one makes previously
     * stored values unreachable, and its getter then falls back to its default.
     */
    public static final String IS_LOG_WRITING_ENABLED = "is_log_writing_enabled";
    public static final String IS_LOGGING_ENABLED = "is_logging_enabled";
    public static final String SHOULD_SHOW_ANYWHERE_REMINDER = "anywhere_reminder";
    public static final String ONE_TIME_WELCOME_DIALOG = "one_time_welcome_dialog";
    private static final String IS_VIDEOCALL_SETTING_ENABLED = "is_videocall_setting_enabled";
    private static final String IS_VIDEOCALL_ENABLED = "is_videocall_enabled";
    private static final String IS_VIDEOCALL_SETTING_SAVED = "is_videocall_setting_saved";
    private static final String KEY_CONFIG_HELP_URL = "config_help_url";
    private static final String KEY_OUTGOING_CALL_OPTION = "outgoing_call_option";
    private static final String ONE_TIME_EMERGENCY_DIALOG = "one_time_emergency_dialog";
    /**
     * Sentinel returned by getOutgoingCallOption when nothing has been stored, so a real call
     * option must not use -1 or it will read back as unselected.
     */
    public static final int CALL_OPTION_NOT_SELECTED = -1;
    /**
     * Captured when the class is initialized, so ClientCommonApplication.getInstance() must
     * already return the application before this class is first used.
     */
    private static final Context ctx = ClientCommonApplication.getInstance();
    private static final String KEY_OWN_PHONE_NUMBER =  "own_phone_number";
    private static final String KEY_REMEMBER_PASSWORD = "remember_password";
    private static final String KEY_AUTO_SIGN_IN = "auto_sign_in";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_LAST_LOGGED_IN_USER = "last_logged_in_user";
    private static final String KEY_LAST_LOGGED_IN_PASSWORD = "last_logged_in_password";
    private static final String KEY_XSI_URL = "xsi_url";
    public static final String CONFIG_AUDIO_CODECS = "config_audio_codecs";
    public static final String CONFIG_VIDEO_CODECS = "config_video_codecs";
    public static final String CONFIG_ENABLED_AUDIO_CODECS = "config_enabled_audio_codecs";
    public static final String CONFIG_ENABLED_VIDEO_CODECS = "config_enabled_video_codecs";
    public static final String CONFIG_RESOLUTION = "config_resolution";
    public static final String CONFIG_BITRATE = "config_bitrate";
    public static final String CONFIG_FRAMES_PER_SECOND = "config_frames_per_second";
    public static final String CONFIG_ROTATION = "config_rotation";
    public static final String CONFIG_ARS = "config_ars";
    public static final String CONFIG_SYNC = "config_sync";
    /**
     * Suffix that getHelpUrl appends to a configured help URL.
     */
    private static final String ANDROID = "/android";

     /**
      * commit() writes synchronously on the calling thread and its boolean result is ignored, so a
      * failed write goes unnoticed; every setter in this class follows the same pattern.
      */
     public static void setLoggingEnabled(boolean isLoggingEnable) {
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
         Editor edit = prefs.edit();
         edit.putBoolean(IS_LOGGING_ENABLED, isLoggingEnable);
         edit.commit();
    }

     /**
      * Defaults to false, so logging stays off until setLoggingEnabled(true) has been committed.
      */
     public static boolean isLoggingEnabled() {
         return (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(IS_LOGGING_ENABLED, false));
     }

    public static void setLogWritingEnabled(boolean isLoggingEnable) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor edit = prefs.edit();
        edit.putBoolean(IS_LOG_WRITING_ENABLED, isLoggingEnable);
        edit.commit();
    }

    /**
     * Defaults to false, independent of isLoggingEnabled; the two flags are stored under separate
     * keys.
     */
    public static boolean isLogWritingEnabled() {
        return (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(IS_LOG_WRITING_ENABLED, false));
    }

    public static void setShowAnywhereReminder(boolean showReminder) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor edit = prefs.edit();
        edit.putBoolean(SHOULD_SHOW_ANYWHERE_REMINDER, showReminder);
        edit.commit();
    }

    /**
     * Defaults to true, so the reminder counts as due until setShowAnywhereReminder(false) has
     * been stored.
     */
    public static boolean shouldShowAnywhereReminder() {
        return (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(SHOULD_SHOW_ANYWHERE_REMINDER, true));
    }

    public static void setShowWelcomeDialog(boolean showReminder) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor edit = prefs.edit();
        edit.putBoolean(ONE_TIME_WELCOME_DIALOG, showReminder);
        edit.commit();
    }

    /**
     * Defaults to true; it only returns false after setShowWelcomeDialog(false) has been
     * committed.
     */
    public static boolean shouldShowWelcomeDialog() {
        return (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(ONE_TIME_WELCOME_DIALOG, true));
    }

    public static void setVideoSetting(boolean isVideoSettingEnable) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor edit = prefs.edit();
        edit.putBoolean(IS_VIDEOCALL_SETTING_ENABLED, isVideoSettingEnable);
        edit.commit();
    }

    /**
     * Defaults to true, while isVideocallEnabled defaults to false, so on a fresh install this
     * setting reads enabled but video calls read disabled.
     */
    public static boolean isVideoSettingEnabled() {
        return (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(IS_VIDEOCALL_SETTING_ENABLED, true));
    }

    public static void setVideocallEnabled(boolean isVideocallEnable) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor edit = prefs.edit();
        edit.putBoolean(IS_VIDEOCALL_ENABLED, isVideocallEnable);
        edit.commit();
    }

    public static boolean isVideocallEnabled() {
        return (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(IS_VIDEOCALL_ENABLED, false));
    }

    public static void setVideocallSettingSaved(boolean isVideoCallSettingSaved) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor edit = prefs.edit();
        edit.putBoolean(IS_VIDEOCALL_SETTING_SAVED, isVideoCallSettingSaved);
        edit.commit();
    }

    public static boolean isVideocallSettingSaved() {
        // Defaults to false, so it reports true only after setVideocallSettingSaved(true) has been
        // committed.
        return (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(IS_VIDEOCALL_SETTING_SAVED, false));
    }

    /**
     * Store the base URL without the suffix, because getHelpUrl appends ANDROID on every read and
     * a stored suffix would end up doubled.
     */
    public static void setHelpUrl(String helpUrl) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor edit = prefs.edit();
        edit.putString(KEY_CONFIG_HELP_URL, helpUrl);
        edit.commit();
    }

    public static String getHelpUrl() {
        String configHelpUrlString = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(KEY_CONFIG_HELP_URL, "");
        // With no stored value or an empty one, the helplink resource is returned unchanged;
        // otherwise the suffix is added, so a stored base B comes back as B/android.
        return TextUtils.isEmpty(configHelpUrlString) ? ctx.getString(R.string.helplink) : configHelpUrlString + ANDROID;
    }

    public static void setOutgoingCallOption(int callOption) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor edit = prefs.edit();
        edit.putInt(KEY_OUTGOING_CALL_OPTION, callOption);
        edit.commit();
    }

    public static int getOutgoingCallOption() {
        // Returns CALL_OPTION_NOT_SELECTED (-1) until setOutgoingCallOption has stored a value.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(KEY_OUTGOING_CALL_OPTION, CALL_OPTION_NOT_SELECTED);
    }

    public static void acceptOneTimeEmergencyDialog() {
        // Reads the default preferences through the application context rather than ctx. This
        // class only ever writes true under this key, so once accepted it stays accepted.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ClientCommonApplication.getInstance().getApplicationContext());
        settings.edit().putBoolean(ONE_TIME_EMERGENCY_DIALOG, true).commit();
    }

    public static boolean isOneTimeEmergencyDialogAccepted() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ClientCommonApplication.getInstance().getApplicationContext());
        // Defaults to false until acceptOneTimeEmergencyDialog has run.
        return settings.getBoolean(ONE_TIME_EMERGENCY_DIALOG, false);
    }

    public static void setOwnPhoneNumber(String ownPhoneNumber) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor edit = prefs.edit();
        edit.putString(KEY_OWN_PHONE_NUMBER, ownPhoneNumber);
        edit.commit();
    }

    public static String getOwnPhoneNumber() {
        // Returns an empty string when no number has been stored.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_OWN_PHONE_NUMBER, "");
    }

    public static void setLanguage(String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = prefs.edit();
        editor.putString(KEY_LANGUAGE, value);
        editor.commit();
    }

    public static String getLanguage() {
        // On first use nothing is stored, so the language is chosen and then persisted. Later
        // calls return the stored value even if the device locale changes.
        String language = PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_LANGUAGE, "");
        if (TextUtils.isEmpty(language)) {
            // Example: with the device locale in German this is "de". If "de" appears in the
            // languageValues array it is stored and returned; otherwise DEFAULT_LANGUAGE_VALUE
            // from the build-time properties is used.
            String localLanguageID = Locale.getDefault().getLanguage();
            if (isSupportedLanguageCode(localLanguageID)) {
                language = localLanguageID;
            } else {
                language = UCBuildTimeProperties.DEFAULT_LANGUAGE_VALUE;
            }
            // Saving the choice makes later calls skip the locale check and keeps the result
            // stable.
            setLanguage(language);
        }
        return language;
    }

    private static boolean isSupportedLanguageCode(String localLanguageCode) {
        // The array is loaded from resources on every call. The scan compares each entry with
        // equalsIgnoreCase, so "EN" matches a resource entry "en".
        String[] supportedLanguageCodes = ClientCommonApplication.getInstance().getResources()
                .getStringArray(R.array.languageValues);
        boolean supported;
        for (int i = 0; i < supportedLanguageCodes.length; i++) {
            if (localLanguageCode.equalsIgnoreCase(supportedLanguageCodes[i])) {
                supported = true;
                // Returns on the first match; if no entry matches, including when the array is
                // empty, the method returns false.
                return supported;
            }
        }
        supported = false;
        return supported;
    }

    public static void setRememberPassword(boolean rememberPassword) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = prefs.edit();
        editor.putBoolean(KEY_REMEMBER_PASSWORD, rememberPassword);
        editor.commit();
    }

    /**
     * Defaults to false, so the password is not kept unless this flag was set.
     */
    public static boolean shouldRememberPassword() {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(KEY_REMEMBER_PASSWORD, false);
    }

    public static void setSignInAutomatically(boolean autoSignin) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = prefs.edit();
        editor.putBoolean(KEY_AUTO_SIGN_IN, autoSignin);
        editor.commit();
    }

    /**
     * Defaults to false until setSignInAutomatically(true) has been committed.
     */
    public static boolean shouldSignInAutomatically() {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(KEY_AUTO_SIGN_IN, false);
    }

    public static void setLastLoggedInUser(String username) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = prefs.edit();
        editor.putString(KEY_LAST_LOGGED_IN_USER, username);
        editor.commit();
    }

    public static String getLastLoggedInUser() {
        // Returns an empty string when no user has been stored.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_LAST_LOGGED_IN_USER, "");
    }    
    
    public static void setLastLoggedInPassword(String password) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = prefs.edit();
        // The password is passed through CryptoUtils.encrypt with ctx before storage.
        // getLastLoggedInPassword expects the stored text in that form, so writing this key by any
        // other route breaks the read.
        editor.putString(KEY_LAST_LOGGED_IN_PASSWORD, CryptoUtils.encrypt(password, ctx));
        editor.commit();
    }

    public static String getLastLoggedInPassword() {
        String pass = PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_LAST_LOGGED_IN_PASSWORD, "");
        // An absent or empty entry is returned as an empty string without calling decrypt.
        if (!TextUtils.isEmpty(pass)) {
            try {
                pass = CryptoUtils.decrypt(pass, ctx);
            } catch (Exception e) {
                // When decryption throws, the error is logged and pass still holds the stored text
                // as read, so the caller gets that text rather than a decrypted password or an
                // exception.
                Log.e(TAG, "Cannot decrypt password", e);
            }
        }
        return pass;
    }    
    
    public static void setXsiURL(String xsiURL) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = prefs.edit();
        // The stored value is consulted by getServerUrl only when the build-time dmgmt_uri
        // resource is empty.
        editor.putString(KEY_XSI_URL, xsiURL);
        editor.commit();
    }

    public static String getXsiURL() {
        // Returns an empty string when nothing has been stored.
        return (PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_XSI_URL, ""));
    }

    public static String getBuildTimeXsiURL() {
        // Reads the same dmgmt_uri resource as UCBuildTimeProperties.DMGMT_URL, but again on every
        // call rather than once.
        return ctx.getString(R.string.dmgmt_uri);
    }

    /**
     * @return Pre-configured server url or the stored xsi url.
     */
    public static String getServerUrl() {
        // The build-time URL wins whenever it is non-empty, so a stored xsi URL is ignored in that
        // case.
        String buildTimeXsiUrl = UCSharedPreference.getBuildTimeXsiURL();
        String configUri = UCSharedPreference.getXsiURL();
        // Example: with the resource empty and a stored URL present, the stored URL is returned;
        // with both empty, the result is an empty string.
        if (TextUtils.isEmpty(buildTimeXsiUrl)) {
            if (!TextUtils.isEmpty(configUri)) {
                buildTimeXsiUrl = configUri;
            } else {
                buildTimeXsiUrl = "";
            }
        }
        return buildTimeXsiUrl;
    }

    public static void setConfigAudioCodecs(Context context, String codecs) {
        // The config methods take the caller's Context instead of ctx. getDefaultSharedPreferences
        // picks its file from that context's package, so callers must pass a context of this app
        // for reads and writes to share one store.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CONFIG_AUDIO_CODECS, codecs);
        editor.commit();
    }

    public static void setConfigVideoCodecs(Context context, String codecs) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CONFIG_VIDEO_CODECS, codecs);
        editor.commit();
    }

    public static void setConfigEnabledAudioCodecs(Context context, String codecs) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CONFIG_ENABLED_AUDIO_CODECS, codecs);
        editor.commit();
    }

    public static void setConfigEnabledVideoCodecs(Context context, String codecs) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CONFIG_ENABLED_VIDEO_CODECS, codecs);
        editor.commit();
    }

    public static void setConfigResolution(Context context, String resolution) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CONFIG_RESOLUTION, resolution);
        editor.commit();
    }

    public static void setConfigBitrate(Context context, String bitrate) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CONFIG_BITRATE, bitrate);
        editor.commit();
    }

    public static void setConfigFramesPerSecond(Context context, String framesPerSecond) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CONFIG_FRAMES_PER_SECOND, framesPerSecond);
        editor.commit();
    }

    public static void setConfigRotation(Context context, boolean rotation) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Rotation, ARS and sync are stored with putBoolean. SharedPreferences throws
        // ClassCastException if such a key is later read with getString, so each key must keep a
        // single type.
        editor.putBoolean(CONFIG_ROTATION, rotation);
        editor.commit();
    }

    public static void setConfigArs(Context context, boolean ars) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(CONFIG_ARS, ars);
        editor.commit();
    }

    public static void setConfigSync(Context context, boolean sync) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(CONFIG_SYNC, sync);
        editor.commit();
    }

    public static String getConfigAudioCodecs(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to an empty string when no audio codec list has been configured.
        return preferences.getString(CONFIG_AUDIO_CODECS, "");
    }

    public static String getConfigVideoCodecs(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to an empty string when no video codec list has been configured.
        return preferences.getString(CONFIG_VIDEO_CODECS, "");
    }

    public static String getConfigEnabledAudioCodecs(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike the codec lists, this defaults to "all" when nothing has been stored.
        return preferences.getString(CONFIG_ENABLED_AUDIO_CODECS, "all");
    }

    public static String getConfigEnabledVideoCodecs(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to "all", matching the audio counterpart.
        return preferences.getString(CONFIG_ENABLED_VIDEO_CODECS, "all");
    }

    public static String getConfigResolution(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to "CIF" when no resolution has been configured.
        return preferences.getString(CONFIG_RESOLUTION, "CIF");
    }

    public static String getConfigBitrate(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Numeric settings are stored and returned as strings, so the default "512" reaches
        // callers as text that they must parse themselves.
        return preferences.getString(CONFIG_BITRATE, "512");
    }

    public static String getConfigFramesPerSecond(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to the string "20", which callers must parse like the bitrate.
        return preferences.getString(CONFIG_FRAMES_PER_SECOND, "20");
    }

    public static boolean getConfigRotation(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so rotation counts as on until it is set to false.
        return preferences.getBoolean(CONFIG_ROTATION, true);
    }

    public static boolean getConfigArs(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, unlike rotation and sync.
        return preferences.getBoolean(CONFIG_ARS, false);
    }

    public static boolean getConfigSync(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true until setConfigSync stores false.
        return preferences.getBoolean(CONFIG_SYNC, true);
    }
}
