/*
 * Stand-in for the ACRA crash reporter: only the members this app calls. No served ACRA version
 * has enableLocalReporting(); here it makes crash reports go to a local file in the app's files
 * directory (crash-<time>.stacktrace). Nothing is sent anywhere.
 */
package org.acra;

import android.app.Application;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class ACRA {

    private static Application application;
    private static volatile boolean localReporting;

    /**
     * Installs the uncaught-exception handler; the handler before it still runs afterwards.
     */
    public static void init(Application app) {
        // Unlike ACRA, which takes its settings from the @ReportsCrashes annotation on the
        // application class, this init reads no annotation, and while local reporting is off the
        // handler only passes the crash on.
        application = app;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                if (localReporting) {
                    saveReport(thread, ex);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }

    public static void enableLocalReporting() {
        localReporting = true;
    }

    private static void saveReport(Thread thread, Throwable ex) {
        long time = System.currentTimeMillis();
        File file = new File(application.getFilesDir(), "crash-" + time + ".stacktrace");
        try {
            PrintWriter out = new PrintWriter(new FileWriter(file));
            try {
                out.println(new Date(time) + " thread " + thread.getName());
                ex.printStackTrace(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // the report is lost; the crash itself still goes to the previous handler
        }
    }
}
