/*
 * Static helpers that write to android.util.Log under one fixed tag. log writes at debug level,
 * while i, notice, box and boxRow all write the same plain info-level line.
 */
package com.dorbefen.locationmanager;

import android.util.Log;

/**
 * Writes the library's log lines to android.util.Log under one tag.
 */
public class TSLog {
    private static final String TAG = "TSLocationManager";

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void notice(String message) {
        Log.i(TAG, message);
    }

    public static void box(String message) {
        Log.i(TAG, message);
    }

    public static void boxRow(String message) {
        Log.i(TAG, message);
    }
}
