/*
 * Reads the display size in pixels once and caches it in static fields; later calls without a
 * context get the cached values.
 */
package com.youdao.calculator.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.youdao.calculator.CalcApplication;

public class DeviceUtils {
    private static int sWidth = 0;
    private static int sHeight = 0;

    /**
     * A call with a context reads and caches both dimensions; a null context returns the cache,
     * or reads it from the application when nothing is cached yet.
     */
    private static void load(Context context) {
        // Nothing is read again when no context is given and a width is already cached.
        if (context == null && sWidth > 0)
            return;
        try {
            if (context == null)
                context = CalcApplication.getInstance();
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            sWidth = dm.widthPixels;
            sHeight = dm.heightPixels;
        } catch (Throwable e) {
            // On failure the earlier values stay: zero if nothing was ever read.
            e.printStackTrace();
        }
    }

    public static int getWindowWidth(Context context) {
        load(context);
        return sWidth;
    }

    public static int getWindowHeight(Context context) {
        load(context);
        return sHeight;
    }
}
