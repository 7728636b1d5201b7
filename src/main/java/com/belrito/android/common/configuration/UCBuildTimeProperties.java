/*
 * Exposes build-time client settings as interface constants, most of them strings read from the
 * application's resources through ClientCommonApplication.getInstance(). Each field is set once,
 * when the interface is first initialized. The application instance must already exist by then,
 * and later resource changes are not seen. The boolean flags come from Boolean.parseBoolean, so
 * any text other than "true" (case ignored) reads as false.
 */
package com.belrito.android.common.configuration;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;

public interface UCBuildTimeProperties {

    boolean ARE_ALL_HTTP_CERTIFICATES_ALLOWED = Boolean.parseBoolean(ClientCommonApplication.getInstance().getString(R.id.allow_all_https_certificates));

    boolean IS_VIDEO_WHITE_LIST_ENABLED = Boolean.parseBoolean(ClientCommonApplication.getInstance().getString(R.id.isvideowhitelistenabled));

    /**
     * This is a compile-time constant, so javac copies its value into each class that uses it, and
     * those classes must be recompiled after the value changes.
     */
    boolean ARE_CONTACT_GROUPS_ENABLED = false;

    boolean SAVE_CRASHES_LOCALLY = Boolean.parseBoolean(ClientCommonApplication.getInstance().getString(R.id.save_crashes_locally));

    String DEFAULT_LANGUAGE_VALUE = ClientCommonApplication.getInstance().getString(R.id.defaultlanguagevalue);

    String DEFAULT_LICENSE = "broadtouch business communicator mobile - video";

    String DEFAULT_CONTACT_DOMAIN = ClientCommonApplication.getInstance().getString(R.id.defaultcontactdomain);

    String DMGMT_URL = ClientCommonApplication.getInstance().getString(R.string.dmgmt_uri);

    String HELPLINK_URL = ClientCommonApplication.getInstance().getString(R.string.helplink);

    String TROUBLESHOOTING_EMAIL = ClientCommonApplication.getInstance().getString(R.string.troubleshooting_email);
}
