/*
 * Static logging front end that sends each message to android.util.Log when console logging is on
 * and, separately, hands "tag msg" to a LogFileWriter when file writing is on. Both switches start
 * false, so nothing is emitted until enableLogging or enableWriteToFile is called.
 * setApplicationName must run before file writing is enabled and before the archive, delete or
 * directory methods are used, because all of them go through the writer it creates. started,
 * finished and detector are plain info-level aliases.
 */
package com.belrito.android.utils;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;

public class Log {

    public static final String CC = "CC - ";
    public static final String UI = "UI - ";

    /**
     * Joins the CC prefix with the simple class name, so a class Foo gives "CC - Foo"; getTagUI
     * does the same with the UI prefix.
     */
    public static String getTagClient(Class<?> clazz) {
        final String res = CC + clazz.getSimpleName();
        return res;
    }

    public static String getTagUI(Class<?> clazz) {
        final String res = UI + clazz.getSimpleName();
        return res;
    }

    public static void started(final String tag, final String msg) {
        i(tag, msg);
    }

    public static void finished(final String tag, final String msg) {
        i(tag, msg);
    }

    public static void detector(final String tag, final String msg) {
        i(tag, msg);
    }

    /**
     * The file copy does not depend on the console switch; only enabledWriteToFile controls it.
     */
    public static void i(final String tag, final String msg) {
        if (enabledLogging) {
            android.util.Log.i(tag, msg);
        }
        writeToFile(tag, msg);
    }

    public static void d(final String tag, final String msg) {
        if (enabledLogging) {
            android.util.Log.d(tag, msg);
        }
        writeToFile(tag, msg);
    }

    public static void v(final String tag, final String msg) {
        if (enabledLogging) {
            android.util.Log.v(tag, msg);
        }
        writeToFile(tag, msg);
    }

    public static void e(final String tag, final String msg) {
        if (enabledLogging) {
            android.util.Log.e(tag, msg);
        }
        writeToFile(tag, msg);
    }

    /**
     * The throwable goes only to the console; the file line holds just the tag and the message.
     */
    public static void e(final String tag, final String msg, final Throwable t) {
        if (enabledLogging) {
            android.util.Log.e(tag, msg, t);
        }
        writeToFile(tag, msg);
    }

    public static void i(final String tag, final String msg, final Throwable t) {
        if (enabledLogging) {
            android.util.Log.i(tag, msg, t);
        }
        writeToFile(tag, msg);
    }

    /**
     * Each call builds a new writer with an empty buffer and replaces the previous one.
     */
    public static void setApplicationName(final String appName, final String verisonName) {
        fileWriter = new LogFileWriter(appName, verisonName);
    }

    public static Uri getLogsArchiveUri() throws FileNotFoundException {
        return fileWriter.getLogsArchiveUri();
    }

    public static void deleteAllLogs() {
        fileWriter.deleteAllLogs();
    }

    public static void enableLogging() {
        enabledLogging = true;
    }

    public static void disableLogging() {
        enabledLogging = false;
    }

    public static void enableWriteToFile() {
        enabledWriteToFile = true;
    }

    public static void disableWriteToFile() {
        enabledWriteToFile = false;
    }

    public static File getLogsDirectory() {
        return fileWriter.getLogsDirectory();
    }

    /**
     * Tag and message are joined with one space; the writer adds the timestamp and the newline.
     */
    private static void writeToFile(String tag, String msg) {
        if (enabledWriteToFile) {
            fileWriter.add(tag + " " + msg);
        }
    }

    /**
     * Static defaults are false, false and null until the setters run.
     */
    private static boolean enabledLogging;
    private static boolean enabledWriteToFile;
    private static LogFileWriter fileWriter;

}
