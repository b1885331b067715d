/*
 * Builds a JavaScript call from a function name and Java values and runs it in the page on the
 * main thread. callJavaScript joins the call text, appendLiteral writes each argument as an
 * escaped literal, and runScript uses evaluateJavascript from KitKat on and a javascript: URL
 * before that. capture draws the view into a caller's canvas.
 */
package com.youdao.calculator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

/**
 * WebView that runs page functions with Java arguments written as JavaScript literals.
 */
public class CustomWebView extends WebView {
    private static final String TAG = CustomWebView.class.getSimpleName();

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs function(params...) on the page. Strings become quoted literals, null becomes null,
     * numbers and booleans stay as they are, any other object is passed as its toString().
     */
    public void callJavaScript(String function, Object... params) {
        // The function name is copied as is, with no escaping; e.g. callJavaScript("f", "a\"b", 2,
        // null) produces f("a\"b",2,null).
        StringBuilder sb = new StringBuilder(function).append('(');
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                if (i > 0)
                    sb.append(',');
                appendLiteral(sb, params[i]);
            }
        }
        sb.append(')');
        final String script = sb.toString();
        // Calls from other threads are posted to the main looper, so the script runs after this
        // method has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runScript(script);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    runScript(script);
                }
            });
        }
    }

    private void runScript(String script) {
        try {
            // The result callback is null, so any value the script returns is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                evaluateJavascript(script, null);
            else
                loadUrl("javascript:" + script);
        } catch (Throwable e) {
            // A failure is logged together with the script and is not passed on to the caller.
            Log.e(TAG, "callJavaScript " + script, e);
        }
    }

    static void appendLiteral(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
            return;
        }
        // Numbers and booleans print through toString, e.g. 2.5 or true; a Double NaN or Infinity
        // prints as the JavaScript global of the same name.
        if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
            return;
        }
        String s = o.toString();
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                // \' is a valid escape inside a double-quoted JavaScript string and leaves the
                // value unchanged.
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029)
                        sb.append(String.format("\\u%04x", (int) c));
                    else
                        sb.append(c);
            }
        }
        sb.append('"');
    }

    /**
     * Draws the current content into the canvas.
     */
    public void capture(Canvas canvas) {
        draw(canvas);
    }
}
