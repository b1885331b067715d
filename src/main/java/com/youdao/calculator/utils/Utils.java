/*
 * Reads a whole asset into a string, logs any failure and falls back to the empty string.
 */
package com.youdao.calculator.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Whole text of an asset, decoded as UTF-8; "" when it cannot be read.
     */
    public static String getFromAssets(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Stops at end of stream, where read returns -1.
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            // Decoding runs once over all collected bytes, so a multibyte UTF-8 character split
            // across two 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        } catch (Throwable e) {
            Log.e(TAG, "getFromAssets " + fileName, e);
            return "";
        } finally {
            // Closing has its own try, so a close failure replaces neither the returned text nor
            // the empty string.
            try {
                if (in != null)
                    in.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
