/*
 * Keeps the SIP registration alive with a repeating wake-up alarm. setAlarm schedules this service
 * every wakeupInterval ms. Each firing with a network up takes a partial wake lock, increments
 * wakeCounter and starts a thread. That thread refreshes the registration once the elapsed
 * intervals reach expireInterval, then holds the lock for wakeupDuration ms. The timing values and
 * the counter are static and volatile, shared by the alarm-driven starts and the static setters;
 * setValues and cancelAlarm reset the counter to zero.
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
import com.belrito.android.utils.Log;

public class WiFiWakeService extends Service {

    private static final String TAG = Log.getTagClient(WiFiWakeService.class);
    private ClientCommonApplication app = ClientCommonApplication.getInstance();
    private WakeLockManager wakeLockMan = new WakeLockManager(app);
    private ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private ConnectionManager conManager = app.getConnectionManager();
    /**
     * Milliseconds after which a refresh is due; setRegisterExpire sets it to half the
     * registration expiry.
     */
    private static volatile int expireInterval = 45000;
    private static volatile int wakeupInterval = 30000;
    private static volatile int wakeupDuration = 10000;
    private final static int DEFAULT_EXPIRE_INTERVAL = 45000;
    private final static int DEFAULT_WAKEUP_INTERVAL = 30000;
    private final static int DEFAULT_WAKEUP_DURATION = 10000;
    /**
     * Alarm firings since the last reset; a refresh does not clear it, so once the threshold is
     * reached every later firing refreshes until setValues or cancelAlarm runs.
     */
    private static volatile int wakeCounter = 0;

    @Override
    public void onStart(Intent intent, int startId) {

        if(!conManager.hasNetworkConnectivity()) {
            Log.d(TAG, "[wifiAlarm] onStart no network connection, no wakelocks needed");
        } else {
            Log.d(TAG, "[wifiAlarm] onStart wakeCounter: " + wakeCounter);

            wakeLockMan.requestPartialWakeLock();
            // Incremented here, before the thread reads it, so the first firing counts as one
            // elapsed interval.
            ++wakeCounter;

            // With the defaults, firing 1 gives 1 × 30000 < 45000 and skips the refresh; firing 2
            // gives 60000 ≥ 45000 and refreshes.
            Thread connectThread = new Thread() {
                public void run() {
                    // refresh the registration only when SIP is enabled and the registration is about to expire
                    if(app.isSipEnabled() && (wakeCounter * wakeupInterval) >= expireInterval) {
                        int what;
                        String networkType = conManager.getNetworkType();
                        if(networkType.equals("WIFI")) {
                            what = cm.startUsingNetworkFeature(ConnectivityManager.TYPE_WIFI, "enableHIPRI");
                        } else {
                            what = cm.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
                        }
                        Log.d(TAG, "[wifiAlarm] startUsingNetworkFeature result: " + what + " net type: " + networkType);

                        Log.d(TAG, "[wifiAlarm] sendRefreshRegister");
                        app.getTPJniManager().sendRefreshRegister();
                    }
                    try {
                        // Sleeps with the wake lock held for wakeupDuration; an interrupt is
                        // logged and the lock is still released afterwards.
                        Thread.sleep(wakeupDuration);

                    } catch (InterruptedException e) {
                        Log.e(TAG, "[wifiAlarm] sleep exc");
                    }

                    wakeLockMan.releaseWakeLocks();
                    Log.d(TAG, "[wifiAlarm] wifi released");
                }
            };
            connectThread.start();
        }
    }

    public static void setAlarm(Context context) {

        Log.d(TAG, "[wifiAlarm] setAlarm");

        AlarmManager am = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);

        Intent i = new Intent(context, WiFiWakeService.class);

        // Same component, request code 0 and flags 0 as in cancelAlarm, so cancelAlarm matches
        // this PendingIntent.
        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);

        // Recomputes the interval before scheduling, so the alarm period follows the current
        // expireInterval; the first firing is one interval from now.
        setValues();

        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + wakeupInterval, wakeupInterval, pi);
    }

    public static void cancelAlarm(Context context) {

        Log.d(TAG, "[wifiAlarm] cancelAlarm");

        Intent i = new Intent(context, WiFiWakeService.class);
        PendingIntent sender = PendingIntent.getService(context, 0, i, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
        alarmManager.cancel(sender);

        // Cleared together with the alarm, so a later schedule does not inherit firings counted
        // under the old one.
        wakeCounter = 0;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * expires is in seconds; it is halved with integer division, then scaled to ms: 3600 gives 1
     * 800 000 and 45 gives 22 000. The running alarm keeps its old period until setAlarm is called
     * again, though the threshold test uses the new wakeupInterval at once.
     */
    public static void setRegisterExpire(int expires) {

        Log.d(TAG, "[wifiAlarm] setRegisterExpire");

        expireInterval = (expires / 2) * 1000;
        setValues();
    }

    /**
     * Restores the 30 000 ms default interval and shortens it to expireInterval when that is
     * smaller. When expireInterval is also under 10 000, wakeupDuration becomes half of it:
     * expires 15 gives expireInterval 7000, interval 7000 and duration 3500. wakeupDuration is
     * only ever lowered here.
     */
    private static void setValues() {

        wakeCounter = 0;
        Log.d(TAG, "[wifiAlarm] wakeCounter set to " + wakeCounter);

        wakeupInterval = DEFAULT_WAKEUP_INTERVAL;

        if(expireInterval < wakeupInterval) {
            wakeupInterval = expireInterval;

            if(expireInterval < DEFAULT_WAKEUP_DURATION) {
                wakeupDuration = expireInterval / 2;
            }
        }
    }
}
