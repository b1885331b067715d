/*
 * startMain writes the preferences that skip the first-run screens, resets two process-wide
 * statics, builds the activity and waits until SymjaManager.getInstance stops throwing.
 * Robolectric runs no page script, so it then fires onPageFinished on the editor by hand.
 * calculator and editor find the calculator page by its nav-id tag and its editor WebView. idle
 * and waitFor are the main-looper drain and the polling loop that every test uses.
 */
package com.youdao.calculator.fragments;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.youdao.calculator.R;
import com.youdao.calculator.activities.MainActivity;
import com.youdao.calculator.listener.SymjaInitListener;
import com.youdao.calculator.symja.SymjaManager;
import com.youdao.calculator.view.CustomWebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity on its calculator page as a later run of the app does, with the editor page loaded;
 * the UI-thread idle and the bounded wait that every test shares.
 */
public class PageTestSupport {

    static MainActivity startMain() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_first_open_app", false).putString("pref_key_version", "20001")
                .putBoolean("pref_Key_show_cover_v2", false).putBoolean("pref_Key_show_game_cover", false).commit();
        // a fresh process: the once-per-process page hand-over and the cached result page
        Field stat = SymjaInitListener.class.getDeclaredField("STAT");
        stat.setAccessible(true);
        stat.set(null, SymjaInitListener.STATES.UNINIT);
        MainActivity.CACHE_RESULT_WEB_VIEW = null;

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                try {
                    // getInstance throws IllegalStateException until the engine has finished
                    // starting.
                    SymjaManager.getInstance();
                    return true;
                } catch (IllegalStateException e) {
                    return false;
                }
            }
        });
        CustomWebView editor = editor(main);
        // Stands in for the editor page finishing its load, which the calculator waits for before
        // it talks to the page.
        shadowOf(editor).getWebViewClient().onPageFinished(editor, editor.getUrl());
        idle();
        return main;
    }

    static CalculatorFragment calculator(MainActivity main) {
        return (CalculatorFragment) main.getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(R.id.nav_calculator));
    }

    static CustomWebView editor(MainActivity main) {
        return (CustomWebView) calculator(main).getView().findViewById(R.id.calculator_editor_webview);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 1200 tries 50 ms apart, about a minute plus the looper work, before the wait
        // fails.
        for (int i = 0; i < 1200; i++) {
            idle();
            if (done.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
