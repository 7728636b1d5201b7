/*
 * Reads the account settings once, at construction, from the given preferences, so an existing
 * instance does not see later changes. Unset keys fall back to defaults: port 5222, SASL and SSL
 * on, a 10000 ms timeout, and null for every string.
 */
package com.belrito.xmpp.android.core.util;

import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The XMPP account settings as XmppManager stores them in the default preferences. The host is
 * the server to connect to; the service is the XMPP domain of the account.
 */
public class UserConfiguration {

    private String host;
    private int port;
    private String user;
    private String password;
    private String service;
    private String resource;
    private boolean sasl;
    private boolean ssl;
    private int timeout;

    public UserConfiguration(SharedPreferences prefs) {
        host = prefs.getString("host", null);
        port = prefs.getInt("port", 5222);
        user = prefs.getString("user", null);
        password = prefs.getString("pass", null);
        service = prefs.getString("service", null);
        resource = prefs.getString("resource", null);
        sasl = prefs.getBoolean("sasl", true);
        ssl = prefs.getBoolean("ssl", true);
        timeout = prefs.getInt("timeout", 10000);
    }

    public boolean isComplete() {
        // Resource, port and flags are not checked, since they have defaults or are not needed; an
        // empty string counts as missing, just like null.
        return !TextUtils.isEmpty(host) && !TextUtils.isEmpty(user) && !TextUtils.isEmpty(password)
                && !TextUtils.isEmpty(service);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getService() {
        return service;
    }

    public String getResource() {
        return resource;
    }

    public boolean isSasl() {
        return sasl;
    }

    public boolean isSsl() {
        return ssl;
    }

    /**
     * Milliseconds.
     */
    public int getTimeout() {
        return timeout;
    }

    public String getOwnJid() {
        return user + "@" + service;
    }
}
