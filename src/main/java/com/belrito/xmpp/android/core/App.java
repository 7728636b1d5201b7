/*
 * Static accessor with no state of its own; it returns whatever
 * ClientCommonApplication.getInstance holds at call time.
 */
package com.belrito.xmpp.android.core;

import android.app.Application;

import com.belrito.android.common.application.ClientCommonApplication;

/**
 * Gives the XMPP core the running application, which is the client's own Application.
 */
public class App {

    public static Application getInstance() {
        return ClientCommonApplication.getInstance();
    }
}
