/*
 * Logs at debug level under a fixed tag only when BuildConfig.DEBUG is true; release builds skip
 * it.
 */
package cn.privedor.uwayparking.util;

import android.util.Log;

import cn.privedor.uwayparking.BuildConfig;

/**
 * 仅在调试版本输出日志
 */
public class DebugLogger {
    private static final String TAG = "DebugLogger";

    public static void log(String message) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, message);
        }
    }
}
