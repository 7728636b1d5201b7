/*
 * Buffers timestamped log lines in memory and appends them to rotating .log files in a directory
 * named after the app on external storage. When the buffer passes 10000 characters, add swaps in a
 * fresh buffer and hands the full one to a one-thread pool that appends it to the current file. A
 * new file starts, beginning with a header of app name, version, OS release and device model,
 * whenever the current one is missing or over 10 MB. getLogsArchiveUri writes pending text on the
 * calling thread, zips every non-zip file in the directory, then deletes those files and keeps the
 * archives.
 */
package com.belrito.android.utils;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogFileWriter {

    private File logDir;
    private File lastLogFile;
    private StringBuffer logBuffer;
    private String appName;
    private String versionName;
    /**
     * One worker thread with a queue of 10; when the queue is full, CallerRunsPolicy runs the
     * write on the caller's thread instead of rejecting it.
     */
    private ThreadPoolExecutor writeFilePool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10),
            new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * 10 MB, checked before each append, so a file can grow past it by up to one buffer's worth.
     */
    private static final int MAX_LOG_FILE_SIZE = 1024 * 1024 * 10;
    private static final int ARCHIVE_BUFFER_SIZE = 8192;
    private static final String OS_VERSION = android.os.Build.VERSION.RELEASE;
    private static final String DEVICE = android.os.Build.MODEL;
    /**
     * Hour-minute-second-millisecond followed by year-month-day, using only hyphens and an
     * underscore; used both for line prefixes and for file names.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH-mm-ss-SSS_yyyy-MM-dd");

    public LogFileWriter(final String appName, final String verisonName) {
        // Spaces become underscores because the name is used for the directory and as the
        // file-name prefix, so "My App" gives "My_App".
        this.appName = appName.replace(' ', '_');
        this.versionName = verisonName;
        logBuffer = new StringBuffer();
    }

    public void add(String message) {
        final Date now = new Date();
        final String s = TIME_FORMAT.format(now) + " " + message + '\n';
        logBuffer.append(s);
        // The threshold counts characters, not bytes, and the flush runs in the background, so a
        // line may reach disk only later.
        if (logBuffer.length() > 10000)
            writeBufferToFile();
    }

    public Uri getLogsArchiveUri() throws FileNotFoundException {
        // Written on the calling thread so that pending text is already in a file when the
        // directory is listed and zipped.
        if (logBuffer.length() > 0) {
            writeToFile(logBuffer);
            logBuffer = new StringBuffer();
        }

        final File logsDir = getLogsDirectory();
        final File[] logs = logsDir.listFiles();
        if (logs != null && logs.length > 0) {
            try {
                final File zipFile = zipLogs(logs);
                // Source logs are deleted only after the zip succeeds; .zip files, including the
                // new one, are kept.
                clearLogs(true);
                return Uri.fromFile(zipFile);
            } catch (IOException e) {
            }
        }

        // Reached when the directory is empty or cannot be listed, or when zipping fails, which
        // includes the case where only archives exist, because zipLogs then throws
        // FileNotFoundException, itself an IOException.
        throw new FileNotFoundException();
    }

    public void deleteAllLogs() {
        clearLogs(false);
    }

    public File getLogsDirectory() {
        // The directory is rebuilt if it was removed after first use.
        if (logDir == null || !logDir.exists()) {
            logDir = new File(Environment.getExternalStorageDirectory(), appName);
            logDir.mkdirs();
        }
        return logDir;
    }

    private void writeBufferToFile() {
        // Swapping before submitting lets add keep appending to a new buffer while the worker
        // writes the old one.
        final StringBuffer tempBuffer = logBuffer;
        logBuffer = new StringBuffer();
        writeFilePool.execute(new Runnable() {
            @Override
            public void run() {
                writeToFile(tempBuffer);
            }
        });
    }

    private void clearLogs(final boolean saveArchives) {
        final File logsDir = getLogsDirectory();
        final File[] logs = logsDir.listFiles();
        if (logs != null) {
            for (int i = 0; i < logs.length; i++) {
                // With saveArchives, names containing ".zip" survive; without it, every entry in
                // the directory is deleted.
                if (!saveArchives || !logs[i].getName().contains(".zip"))
                    logs[i].delete();
            }
        }
    }

    private File zipLogs(final File[] files) throws IOException {
        final String timestamp = TIME_FORMAT.format(new Date());
        final File zipFile = new File(getLogsDirectory(), appName + "_" + timestamp + ".zip");
        zipFile.createNewFile();
        final ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        try {
            byte data[] = new byte[ARCHIVE_BUFFER_SIZE];
            boolean hasFilesDifferentFromArchives = false;
            for (int i = 0; i < files.length; i++) {
                // Earlier archives are skipped so that zips are never nested.
                if (files[i].getName().contains(".zip"))
                    continue;

                hasFilesDifferentFromArchives = true;
                final FileInputStream fi = new FileInputStream(files[i]);
                final BufferedInputStream origin = new BufferedInputStream(fi, ARCHIVE_BUFFER_SIZE);
                try {
                    final String filePath = files[i].getPath();
                    // The entry name is the text after the last '/', which is the bare file name,
                    // so a path ending in /My_App/My_App_x.log gives My_App_x.log.
                    final ZipEntry entry = new ZipEntry(filePath.substring(filePath.lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, ARCHIVE_BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
            // Thrown inside the try so that the finally still closes the zip stream.
            if (!hasFilesDifferentFromArchives)
                throw new FileNotFoundException();
            return zipFile;
        } finally {
            out.close();
        }
    }

    private void writeToFile(final StringBuffer buffer) {
        // A new file starts on the first write, when the current file is gone, or when it is over
        // MAX_LOG_FILE_SIZE.
        if (lastLogFile == null || !lastLogFile.exists() || lastLogFile.length() > MAX_LOG_FILE_SIZE) {
            lastLogFile = createLogFile();
        }

        BufferedWriter out = null;
        try {
            // Append mode keeps the header and the chunks written earlier.
            out = new BufferedWriter(new FileWriter(lastLogFile, true));
            out.write(buffer.toString());
        } catch (IOException e) {
            // I/O failures are reported to the console and not rethrown to the logging caller.
            android.util.Log.e("Logger", e.getMessage(), e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    android.util.Log.e("Logger", e.getMessage(), e);
                }
            }
        }
    }

    private File createLogFile() {
        final String timestamp = TIME_FORMAT.format(new Date());
        // The millisecond timestamp in the name keeps successive files apart.
        final File logFile = new File(getLogsDirectory(), appName + "_" + timestamp + ".log");

        try {
            logFile.createNewFile();
        } catch (IOException e) {
            android.util.Log.e("Logger", e.getMessage(), e);
        }

        BufferedWriter out = null;
        try {
            // This writer does not append, so the header is the file's first line.
            out = new BufferedWriter(new FileWriter(logFile));
            out.write(appName + " " + versionName + " " + OS_VERSION + " " + DEVICE + '\n');
        } catch (IOException e) {
            android.util.Log.e("Logger", e.getMessage(), e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    android.util.Log.e("Logger", e.getMessage(), e);
                }
            }
        }

        return logFile;
    }

}
