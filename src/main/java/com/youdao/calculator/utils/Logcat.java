/*
 * Writes debug-level logs.
 */
package com.youdao.calculator.utils;

import android.util.Log;

import com.youdao.calculator.BuildConfig;

/**
 * Debug log that only writes in debug builds.
 */
public class Logcat {

    public static void d(String tag, String msg) {
        // BuildConfig.DEBUG is a compile-time constant, so in release builds the call does
        // nothing.
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }
}
