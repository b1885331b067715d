// Stand-in for com.netease.nis.bugrpt.CrashHandler (crash reporting service): writes crash reports to the app's files.
package com.netease.nis.bugrpt;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Installs, once per process, an uncaught-exception handler that appends the stack trace to
 * files/crash.log and then hands the crash on to the previous handler.
 */
public class CrashHandler {
    private static final String TAG = "CrashHandler";
    private static boolean sInstalled = false;

    public static synchronized void init(Context context) {
        try {
            if (sInstalled || context == null) return;
            final File dir = context.getApplicationContext() != null
                    ? context.getApplicationContext().getFilesDir() : context.getFilesDir();
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            // Reports stay on the device: the trace is logged and appended to files/crash.log,
            // with no upload as the crash-reporting SDK makes.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    try {
                        Log.e(TAG, "uncaught in " + t.getName(), e);
                        PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, "crash.log"), true));
                        pw.println("---- " + System.currentTimeMillis() + " " + t.getName());
                        e.printStackTrace(pw);
                        pw.close();
                    } catch (Throwable ignored) {
                    }
                    if (previous != null) previous.uncaughtException(t, e);
                }
            });
            sInstalled = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
