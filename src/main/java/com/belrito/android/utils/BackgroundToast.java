/*
 * show may be called from any thread. It keeps only the application context and posts the toast to
 * the main looper.
 */
package com.belrito.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a short toast from any thread by posting it to the main thread.
 */
public class BackgroundToast {

    public static void show(Context ctx, final String message) {
        final Context appContext = ctx.getApplicationContext();
        // The post happens even when show runs on the main thread, so the toast appears only after
        // the current task ends.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
