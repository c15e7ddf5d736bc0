/*
 * Thin wrapper over android.util.Log with per-level defaults: d, i and v called with only a tag
 * and message log nothing, while e and w log by default. publicAPI writes at info level with no
 * flag check. Each method returns Log's result, or 0 when the message is skipped.
 */
package com.velteno.liboffers.utils;

import android.util.Log;

/**
 * The last overload of each level does the work. shouldLog decides whether anything is logged,
 * and logThread prefixes the calling thread's description.
 */
public class OffersLog {

    private OffersLog() {}

    /**
     * Constant false, so a thread prefix is added only when a caller passes logThread as true.
     */
    private static final boolean ENABLE_THREAD_LOGGING = false;

    public static int d(String tag, String message) {
        // Debug output stays off unless a caller passes shouldLog as true.
        return OffersLog.d(tag, message, false, false);
    }

    public static int d(String tag, String message, boolean shouldLog) {
        return OffersLog.d(tag, message, shouldLog, false);
    }

    public static int d(String tag, String message, boolean shouldLog, boolean logThread) {
        if (shouldLog) {
            if (ENABLE_THREAD_LOGGING || logThread)
                message = Thread.currentThread().toString() + " " + message;

            return Log.d(tag, message);
        }

        // 0 means nothing was written; the Log calls otherwise return the number of bytes written.
        return 0;
    }

    public static int e(String tag, String message) {
        // Errors are logged by default, unlike d, i and v.
        return OffersLog.e(tag, message, true, false);
    }

    public static int e(String tag, String message, boolean shouldLog) {
        return OffersLog.e(tag, message, shouldLog, false);
    }

    public static int e(String tag, String message, boolean shouldLog, boolean logThread) {
        if (shouldLog) {
            if (ENABLE_THREAD_LOGGING || logThread)
                message = Thread.currentThread().toString() + " " + message;

            return Log.e(tag, message);
        }

        return 0;
    }

    public static int i(String tag, String message) {
        // Off by default, like d and v.
        return OffersLog.i(tag, message, false, false);
    }

    public static int i(String tag, String message, boolean shouldLog) {
        return OffersLog.i(tag, message, shouldLog, false);
    }

    public static int i(String tag, String message, boolean shouldLog, boolean logThread) {
        if (shouldLog) {
            if (ENABLE_THREAD_LOGGING || logThread)
                message = Thread.currentThread().toString() + " " + message;

            return Log.i(tag, message);
        }

        return 0;
    }

    public static int publicAPI(String tag, String message) {
        // Skips the shouldLog check, so every call goes straight to Log.i.
        return Log.i(tag, message);
    }

    public static int v(String tag, String message) {
        return OffersLog.v(tag, message, false, false);
    }

    public static int v(String tag, String message, boolean shouldLog) {
        return OffersLog.v(tag, message, shouldLog, false);
    }

    public static int v(String tag, String message, boolean shouldLog, boolean logThread) {
        if (shouldLog) {
            if (ENABLE_THREAD_LOGGING || logThread)
                message = Thread.currentThread().toString() + " " + message;

            return Log.v(tag, message);
        }

        return 0;
    }

    public static int w(String tag, String message) {
        // Warnings are on by default, like errors.
        return OffersLog.w(tag, message, true, false);
    }

    public static int w(String tag, String message, boolean shouldLog) {
        return OffersLog.w(tag, message, shouldLog, false);
    }

    public static int w(String tag, String message, boolean shouldLog, boolean logThread) {
        if (shouldLog) {
            if (ENABLE_THREAD_LOGGING || logThread)
                message = Thread.currentThread().toString() + " " + message;

            return Log.w(tag, message);
        }

        return 0;
    }
}
