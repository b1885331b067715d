/*
 * Places text on the system clipboard under the app's fixed clip label.
 */
package com.youdao.calculator.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.youdao.calculator.constant.Consts;

public class ClipboardUtils {

    /**
     * Puts plain text on the clipboard; failures are only printed.
     */
    public static void copy(Context context, String text) {
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText(Consts.CLIP_LABEL, text));
        } catch (Throwable e) {
            // Any Throwable is caught, including a null context or a missing service, so callers
            // never see a failure.
            e.printStackTrace();
        }
    }
}
