/*
 * Configures CredentialsActivityBase through three overrides, which return the user name and
 * password preference keys and the preferences XML resource id.
 */
package com.welmelin.android.common.ui.setting;

import com.belrito.android.common.R;

public class SipCredentialsActivity extends CredentialsActivityBase {
    private static final String USERNAME_KEY = "sip_username";
    private static final String PASSWORD_KEY = "sip_password";

    @Override
    protected String getUserNameKey() {
        return USERNAME_KEY;
    }

    @Override
    protected String getPasswordKey() {
        return PASSWORD_KEY;
    }

    @Override
    protected int getPreferencesResId() {
        return R.xml.sipsettings;
    }

}
