/*
 * Sends bridge logs to Android Log under the tag GBridge. Debug messages are dropped unless DEBUG
 * is true, while warnings and errors always print.
 */
package com.bytedance.gbridge.utils;

import android.util.Log;

public class LogUtil {
    public static final String TAG = "GBridge";
    public static boolean DEBUG = false;

    public static void d(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String method, Throwable throwable) {
        Log.e(TAG, method, throwable);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
