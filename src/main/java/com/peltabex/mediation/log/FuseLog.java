/*
 * Static wrappers that pass tag, message and any throwable unchanged to the android.util.Log
 * method of the same level; public_w instead logs at warning level under one fixed tag.
 */
package com.peltabex.mediation.log;

import android.util.Log;

/**
 * The SDK's logging, over android.util.Log. public_w is for warnings meant for the app's
 * developer.
 */
public final class FuseLog {
    private static final String PUBLIC_TAG = "PeltabexMediation";

    /**
     * Private constructor: the class holds only static methods and is never instantiated.
     */
    private FuseLog() {
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    /**
     * For example, tag "Cache" and message "full" are logged as "Cache: full" under PUBLIC_TAG.
     */
    public static void public_w(String tag, String message) {
        Log.w(PUBLIC_TAG, tag + ": " + message);
    }
}
