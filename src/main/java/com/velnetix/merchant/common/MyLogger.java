/*
 * Static logging helpers that write every message under one fixed tag through android.util.Log,
 * with one helper per priority.
 */
package com.velnetix.merchant.common;

import android.util.Log;

public class MyLogger {
    /**
     * Compile-time constant; when set to false, every helper becomes a no-op and nothing is
     * logged.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = "XLog-android";

    /**
     * These numbers match the android.util.Log priorities, from VERBOSE 2 up to ASSERT 7.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG_LEVEL = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;

    public static void v(String msg) {
        if (DEBUG) {
            Log.v(TAG, msg);
        }
    }

    public static void d(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void i(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (DEBUG) {
            Log.w(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (DEBUG) {
            Log.e(TAG, msg);
        }
    }

    public static void wtf(String msg) {
        if (DEBUG) {
            Log.wtf(TAG, msg);
        }
    }
}
