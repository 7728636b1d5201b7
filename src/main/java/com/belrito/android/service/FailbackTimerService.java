/*
 * Runs a SIP failback when a one-shot alarm fires. onCreateFailbackTimer schedules a wake-up alarm
 * that starts this service. onStart then acts only if the network is up: it holds a partial wake
 * lock and starts a thread. That thread requests the HIPRI feature on the current network type and
 * calls doFailback, but only when SIP is enabled and the screen is off. It then keeps the wake
 * lock for ten more seconds and releases it, whether or not failback ran.
 */
package com.belrito.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.task.WakeLockManager;

/**
 * Triggers a SIP failback when the failback timer alarm fires.
 */
public class FailbackTimerService extends Service {

    /**
     * Read once when the class loads, so the application instance must exist before this service
     * or its static scheduler is first used; the instance fields below all derive from it.
     */
    private static ClientCommonApplication app = ClientCommonApplication.getInstance();
    private WakeLockManager wakeLockMan = new WakeLockManager(app);
    private ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private ConnectionManager conManager = app.getConnectionManager();

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {

        if(conManager.hasNetworkConnectivity()){
            // Taken before the thread starts, so the device stays awake from the alarm firing
            // through the failback work and the hold that follows.
            wakeLockMan.requestPartialWakeLock();

            Thread connectThread = new Thread() {
                public void run() {
                    if(app.isSipEnabled() && app.isScreenOff()) {
                        if(conManager.getNetworkType().equals("WIFI")) {
                            cm.startUsingNetworkFeature(ConnectivityManager.TYPE_WIFI, "enableHIPRI");
                        } else {
                            cm.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
                        }

                        app.getTPJniManager().doFailback();
                    }
                    try {
                        // Keeps the wake lock for 10 000 ms after the failback call; an interrupt
                        // only shortens this, and the release below still runs.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                    }
                    wakeLockMan.releaseWakeLocks();
                }
            };
            connectThread.start();
        }
    }

    /**
     * Schedules the failback timer alarm.
     * 
     * @param countdown - timer value in seconds
     */
    public static void onCreateFailbackTimer(int countdown) {

        AlarmManager am = (AlarmManager)app.getSystemService(app.ALARM_SERVICE);

        Intent i = new Intent(app, FailbackTimerService.class);

        // Request code 0 and flags 0 give the same PendingIntent on every call, so
        // AlarmManager.set replaces any pending failback alarm instead of adding a second one; a
        // countdown of 30 fires at now plus 30 000 ms.
        PendingIntent pi = PendingIntent.getService(app, 0, i, 0);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + countdown*1000, pi);   
    }
}
