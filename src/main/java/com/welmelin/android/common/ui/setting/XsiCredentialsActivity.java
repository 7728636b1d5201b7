/*
 * Fills the three hooks that CredentialsActivityBase gets from this class with XSI values: the
 * preference keys for the username and password, and R.xml.xsisettings as the preference resource.
 */
package com.welmelin.android.common.ui.setting;

import com.belrito.android.common.R;

/**
 * Settings view for managing XSI credentials.
 */
public class XsiCredentialsActivity extends CredentialsActivityBase {

    // Preference key references.
    private static final String USERNAME_KEY = "xsi_username";
    private static final String PASSWORD_KEY = "xsi_password";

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
        return R.xml.xsisettings;
    }
}
