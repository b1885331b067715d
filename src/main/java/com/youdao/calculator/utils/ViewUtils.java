/*
 * Two view helpers. One builds an untitled loading dialog owned by an activity and leaves showing
 * it to the caller. The other collects every descendant of a view that matches a class, by a
 * depth-first recursive walk.
 */
package com.youdao.calculator.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ViewUtils {

    public static Dialog createLoadingDialog(Activity activity) {
        return createLoadingDialog(activity, null);
    }

    /**
     * A dialog with an indeterminate progress indicator and an optional text, not shown yet.
     */
    public static Dialog createLoadingDialog(Activity activity, String text) {
        Dialog dialog = new Dialog(activity);
        // The owner makes getOwnerActivity() return this activity.
        dialog.setOwnerActivity(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // 16 dp in pixels; on a density-2.0 screen pad is 32 px.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(activity));
        if (text != null) {
            TextView tv = new TextView(activity);
            tv.setText(text);
            layout.addView(tv);
        }
        dialog.setContentView(layout);
        // A touch outside does not dismiss the dialog; back still cancels it, because cancelable
        // is left at the Dialog default.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Every descendant of root, searched recursively, that is an instance of type.
     */
    public static List<View> getViewInstances(View root, Class<?> type) {
        // The root itself is never tested, only its descendants; a root that is not a ViewGroup
        // gives an empty list.
        List<View> res = new ArrayList<>();
        collect(root, type, res);
        return res;
    }

    private static void collect(View view, Class<?> type, List<View> res) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // Matches are added in pre-order, a parent before its children and siblings by
                // child index, and the children of a match are still searched.
                if (type.isInstance(child))
                    res.add(child);
                collect(child, type, res);
            }
        }
    }
}
