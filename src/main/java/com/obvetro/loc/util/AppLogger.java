/*
 * A lazily created process-wide logger. Logcat gets every line. Error lines also go to an appended
 * UTF-8 file, but only while open() has set the writer. open, close and write synchronize on the
 * single instance, so file lines from different threads do not interleave and close cannot run
 * during a write. Debug lines never reach the file.
 */
package com.obvetro.loc.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * The app's log. Every line goes to logcat under its tag; error lines also go to the day's log
 * file (external files folder "log", one file per day) while the logger is open, from
 * MyApplication.onCreate until onTerminate.
 */
public final class AppLogger {

    /**
     * Log tags used across the app; TAG also marks the logger's own failures.
     */
    public static final String TAG = "loc";
    public static final String location = "location";
    public static final String location2 = "location2";
    public static final String location3 = "location3";
    public static final String http = "http";
    public static final String im = "im";

    private static AppLogger instance;

    /**
     * Null while closed; write() then drops the file line, and logcat still has it.
     */
    private Writer writer;

    private AppLogger() {
    }

    public static synchronized AppLogger getInstance() {
        if (instance == null) {
            instance = new AppLogger();
        }
        return instance;
    }

    /** Opens (appends to) today's log file; a logger that is already open stays as it is. */
    public synchronized void open() {
        if (writer != null) {
            return;
        }
        // The name is the yyyy-MM-dd date plus ".log", and append mode keeps earlier lines when
        // the file is opened again.
        String name = DateUtil.getDateFormat("yyyy-MM-dd").format(new Date()) + ".log";
        File file = new File(FileUtil.getExternalFilesSubDir("log"), name);
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // On failure the writer stays null and logging goes on through logcat alone.
            Log.e(TAG, "cannot open log file " + file, e);
        }
    }

    public synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                Log.e(TAG, "cannot close log file", e);
            }
            // Cleared even when close throws, so a later open() can start a new writer.
            writer = null;
        }
    }

    private synchronized void write(String tag, String msg, Throwable tr) {
        if (writer == null) {
            return;
        }
        try {
            String time = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            writer.write(time + " " + tag + ": " + msg + "\n");
            if (tr != null) {
                // Wraps the same writer and is not closed, because that would close the log file;
                // flush pushes the trace through first.
                PrintWriter trace = new PrintWriter(writer);
                tr.printStackTrace(trace);
                trace.flush();
            }
            writer.flush();
        } catch (IOException e) {
            Log.e(TAG, "cannot write log file", e);
        }
    }

    public static void logError(String tag, String msg) {
        logErrorWithThrowable(tag, msg, null);
    }

    /** An error line with the throwable's stack trace, if there is one. */
    public static void logErrorWithThrowable(String tag, String msg, Throwable tr) {
        // String.valueOf turns a null msg into "null", so neither logcat nor the file write gets a
        // null message.
        Log.e(tag, String.valueOf(msg), tr);
        getInstance().write(tag, String.valueOf(msg), tr);
    }

    /** A debug line; logcat only. */
    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
