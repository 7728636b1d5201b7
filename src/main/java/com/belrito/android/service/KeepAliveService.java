/*
 * Does no work of its own. Returning START_STICKY and handing out no binder keep it a plain
 * started service that runs until it is stopped.
 */
package com.belrito.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs from sign-in to sign-out (ClientCommonApplication.setLoggedIn) so that the system keeps the
 * process, and with it the SIP and XMPP connections, alive while the app is in the background.
 */
public class KeepAliveService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // bindService clients get no binder, so only startService and stopService control this
        // service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Restarted by the system if the process is killed while signed in.
        return START_STICKY;
    }
}
