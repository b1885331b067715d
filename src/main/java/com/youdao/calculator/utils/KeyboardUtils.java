/*
 * Hides the on-screen keyboard of an activity.
 */
package com.youdao.calculator.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    /**
     * Hides the soft keyboard of the focused view, or of the window when nothing has focus.
     */
    public static void hideSystemKeyBoard(Activity activity) {
        if (activity == null)
            return;
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = activity.getCurrentFocus();
            // Any view's window token names the window, so the decor view serves when nothing has
            // focus.
            if (v == null)
                v = activity.getWindow().getDecorView();
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Throwable e) {
            // Failures are only printed.
            e.printStackTrace();
        }
    }
}
