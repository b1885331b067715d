/*
 * Builds explicit intents for the app's screens and starts them from an activity, or from a
 * fragment when a result is needed.
 */
package com.youdao.calculator.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.youdao.calculator.activities.GuideActivity;
import com.youdao.calculator.activities.MainActivity;
import com.youdao.calculator.activities.calculator.CalculatorGraphActivity;
import com.youdao.calculator.activities.calculator.CalculatorResultActivity;
import com.youdao.calculator.activities.setting.AboutActivity;

/**
 * Starts the app's activities.
 */
public class IntentManager {

    public static void startGuideActivity(Activity from, int lastVersion) {
        Intent intent = new Intent(from, GuideActivity.class);
        // Carries the last version to the guide screen.
        intent.putExtra("pref_key_version", lastVersion);
        from.startActivity(intent);
    }

    public static void startMainActivity(Activity from) {
        from.startActivity(new Intent(from, MainActivity.class));
    }

    public static void startAboutActivity(Activity from) {
        from.startActivity(new Intent(from, AboutActivity.class));
    }

    public static void startGraphActivityForResult(Fragment f, int requestCode, Bundle extras) {
        // Requires the fragment to be attached, since its activity is the intent's context.
        Intent intent = new Intent(f.getActivity(), CalculatorGraphActivity.class);
        intent.putExtras(extras);
        // Started from the fragment, so the result comes back to that fragment with requestCode.
        f.startActivityForResult(intent, requestCode);
    }

    public static void startResultActivityForResult(Fragment f, int requestCode, Bundle extras) {
        Intent intent = new Intent(f.getActivity(), CalculatorResultActivity.class);
        intent.putExtras(extras);
        f.startActivityForResult(intent, requestCode);
    }
}
