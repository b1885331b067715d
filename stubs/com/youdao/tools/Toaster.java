// Stand-in for com.youdao.tools.Toaster (outside library): short toasts.
package com.youdao.tools;

import android.content.Context;
import android.widget.Toast;

public class Toaster {
    public static void showMsg(Context context, String msg) {
        try {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void show(Context context, int resId) {
        try {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
