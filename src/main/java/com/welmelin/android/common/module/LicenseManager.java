/*
 * Turns a license string into audio and video flags held in one lazily created License, and
 * answers feature checks by combining those flags with the application's UC configuration or a
 * shared preference. Until setLicense runs, or after it gets an empty or unknown string, audio and
 * video read as off. The chat, group chat and call log checks ignore the license and depend only
 * on the configuration.
 */
package com.welmelin.android.common.module;

import android.text.TextUtils;

import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.Log;

public class LicenseManager {

	private static final String TAG = Log.getTagClient(LicenseManager.class);

    public static final String LICENSE_CHAT = "broadtouch business communicator mobile";
    public static final String LICENSE_AUDIO = "broadtouch business communicator mobile - audio";
    public static final String LICENSE_VIDEO = "broadtouch business communicator mobile - video";

    private static LicenseManager instance;

    private License license;

    private LicenseManager() {
        super();

        Log.started(TAG, "LicenseManager()#");

        // Initialize the license.
        license = new License();
    }

    public static LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }

        return instance;
    }

    /**
     * Matching is case-insensitive. A string without the chat constant resets both flags to false.
     * The three constants map as follows: chat gives neither flag, audio gives audio only, video
     * gives both. A string that contains the chat constant but equals none of the three, such as
     * the chat constant plus extra words, leaves the previous flags unchanged.
     */
    public void setLicense(String in_license) {
        if (TextUtils.isEmpty(in_license) || (!in_license.toLowerCase()
                .contains(LICENSE_CHAT))) {
            license = new License();
        } else {

            if (in_license.equalsIgnoreCase(LICENSE_CHAT)) {
                license.setAudioEnabled(false);
                license.setVideoEnabled(false);
            } else if (in_license.equalsIgnoreCase(LICENSE_AUDIO)) {
                license.setAudioEnabled(true);
                license.setVideoEnabled(false);
            } else if (in_license.equalsIgnoreCase(LICENSE_VIDEO)) {
                license.setAudioEnabled(true);
                license.setVideoEnabled(true);
            }
        }
    }

    /**
     * Needs a configuration with audio on and either license flag, so a video license also counts
     * as audio.
     */
    public boolean isAudioLicensed() {
        UCConfiguration uc = ClientCommonApplication.getInstance().getUCConfiguration();
        return (uc != null) && uc.isAudioEnabled()
                && (license.isAudioEnabled() || license.isVideoEnabled());
    }

    /**
     * Reads only the shared preference and the license flag, not the UC configuration.
     */
    public boolean isVideoLicensed() {
        // return earlier if user not configured for video
        if(!UCSharedPreference.isVideocallEnabled()) {
            return false;
        }
        return license.isVideoEnabled();
    }

    public boolean isChatLicensed() {
        UCConfiguration uc = ClientCommonApplication.getInstance().getUCConfiguration();
        // The configured chat type picks one path, XMPP with credentials or SIP SIMPLE with
        // credentials; the license flags play no part.
        return (uc != null) && uc.isChatEnabled() && (isXMPPEnabled() || isSipSimpleEnabled());
    }

    public boolean isXMPPEnabled() {
        UCConfiguration uc = ClientCommonApplication.getInstance().getUCConfiguration();
        return (uc != null) && uc.getChatType().equals("xmpp")
                && uc.hasXmppCredentials();
    }

    public boolean isSipSimpleEnabled() {
        UCConfiguration uc = ClientCommonApplication.getInstance().getUCConfiguration();
        return (uc != null) && uc.getChatType().equals("sipsimple")
                && uc.hasSipCredentials();
    }

    public boolean isGroupChatLicensed() {
        UCConfiguration uc = ClientCommonApplication.getInstance().getUCConfiguration();
        // Group chat is offered only over XMPP, never over SIP SIMPLE.
        return isXMPPEnabled() && (uc != null) && uc.isGroupChatEnabled();
    }

    public boolean isCallogsLicensed() {
        UCConfiguration uc = ClientCommonApplication.getInstance().getUCConfiguration();
        return (uc != null) && uc.isCallLogsEnabled();
    }
}
