/*
 * Static wrapper around Android Logcat, gated by one global switch: each method writes nothing
 * until LOG_ENABLED is true, and logWithCaller prefixes messages with the calling class and method
 * under LOG_TAG.
 */
package com.zomato.commons.logging;

import android.util.Log;

public class ZLogger {
    /**
     * Off by default and publicly mutable; every method here checks it on each call.
     */
    static public boolean LOG_ENABLED = false;
    static public String LOG_TAG = "ZLogger";

    public static void log(String tag, String message) {
        // A null message is skipped rather than passed to Log.i.
        if (LOG_ENABLED && message!=null)
            Log.i(tag, message);

    }

    public static void log(String tag, float message) {
        if (LOG_ENABLED) {
            Log.i(tag, message+"");
        }

    }

    public static void log(String tag, boolean message) {
        if (LOG_ENABLED) {
            Log.i(tag, message+"");
        }

    }

    public static void log(String tag, int message) {
        if (LOG_ENABLED) {
            Log.i(tag, message+"");
        }

    }

    public static void eLog(String tag, String message) {
        if (LOG_ENABLED)
            Log.e(tag, message);

    }

    public static void eLog(String tag, String message, Exception e) {
        if (LOG_ENABLED)
            Log.e(tag, message, e);

    }

    public static void log(Object message) {
        logWithCaller(message);
    }

    public static void log() {
        logWithCaller("");
    }

    public static void logWithCaller(Object message) {
        if (LOG_ENABLED) {
            String methodName = "";
            String className = "";
            try {
                // Index 2 is the caller of log(...)
                final StackTraceElement[] ste = new Throwable().getStackTrace();
                // Frame 0 is logWithCaller and frame 1 is log(Object) or log(); calling
                // logWithCaller directly makes index 2 the caller's caller.
                methodName = ste[2].getMethodName();
                className = ste[2].getClassName();
            } catch (Exception e) {
                // If the stack is too short, the names stay empty and the message is still logged.
                e.printStackTrace();
            }
            log(LOG_TAG, className + " - " + methodName + ": " + message);
        }
    }
}
