/*
 * Supplies CredentialsActivityBase with the preference keys for the XMPP username and password,
 * and with R.xml.xmppsettings as the preference resource to load.
 */
package com.welmelin.android.common.ui.setting;

import com.belrito.android.common.R;

public class XmppCredentialsActivity extends CredentialsActivityBase {

    private static final String USERNAME_KEY = "xmpp_username";
    private static final String PASSWORD_KEY = "xmpp_password";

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

        return R.xml.xmppsettings;
    }
}
