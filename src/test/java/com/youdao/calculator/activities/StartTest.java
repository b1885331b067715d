/*
 * Walks the launch path from SplashActivity. On a first run the splash must hand over to
 * GuideActivity, whose last-page button stores the version, clears the first-run flag and starts
 * MainActivity. On later runs the splash goes straight to MainActivity, unless the stored version
 * is older than the current one. launchSplash idles the looper so the splash's hand-over runs,
 * checks that the splash finishes, and returns the intent it started. Each test starts from empty
 * preferences.
 */
package com.youdao.calculator.activities;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.youdao.calculator.R;
import com.youdao.calculator.fragments.CalculatorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1: the launcher opens the guide on the first run and the main screen afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Intent launchSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A delayed hand-over is posted on the main looper and only runs once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstRunGoesThroughGuideToMain() {
        Intent toGuide = launchSplash();
        assertEquals(GuideActivity.class.getName(), toGuide.getComponent().getClassName());
        // With nothing stored, the guide receives version -1; the default of 0 would show the
        // extra is missing.
        assertEquals(-1, toGuide.getIntExtra("pref_key_version", 0));

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, toGuide).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.pager_guide);
        assertEquals(4, pager.getAdapter().getCount());
        // Jump to the fourth and last page (index 3) without animation; idling then lays it out.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        View lastButton = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.guide_button);
            if (button.getVisibility() == View.VISIBLE) {
                // Neighbouring pages are also children of the pager, so every child is searched
                // and at most one visible button is allowed.
                assertNull("only the last page shows the button", lastButton);
                lastButton = button;
            }
        }
        // If no button was visible, this throws a NullPointerException and the test fails.
        lastButton.performClick();

        assertTrue(guide.isFinishing());
        // Finishing the guide stores the current version string and clears the first-run flag.
        assertEquals("20001", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("pref_key_version", null));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("pref_key_first_open_app", true));
        Intent toMain = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The preferences the guide wrote keep MainActivity from sending the user back to the
        // guide.
        assertNull("the guide does not open again", shadowOf(main).getNextStartedActivity());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.nav_calculator))
                instanceof CalculatorFragment);
    }

    @Test
    public void laterRunGoesStraightToMain() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_first_open_app", false).putString("pref_key_version", "20001").commit();
        // With the flag cleared and the same version stored, the guide is skipped.
        assertEquals(MainActivity.class.getName(), launchSplash().getComponent().getClassName());

        // An older stored version shows the guide again, with that version.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_version", "20000").commit();
        Intent again = launchSplash();
        assertEquals(GuideActivity.class.getName(), again.getComponent().getClassName());
        // The older stored version is passed as an int extra, so "20000" arrives as 20000.
        assertEquals(20000, again.getIntExtra("pref_key_version", 0));
    }
}
