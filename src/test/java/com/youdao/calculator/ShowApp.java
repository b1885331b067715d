/*
 * Drives the app from the splash activity through up to five screens, printing each screen's
 * class, title, visible texts and drawer entries. After each screen the main looper is idled so
 * posted work runs. On the guide, the pager is moved to its last page and its visible button is
 * clicked. The next intent recorded by Robolectric is then built into a fresh activity, and the
 * walk stops when nothing was started. print and collect only read the view tree, and classOf
 * turns an intent's component back into a class for buildActivity.
 */
package com.youdao.calculator;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youdao.calculator.activities.GuideActivity;
import com.youdao.calculator.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from its launcher the way a user does and prints each screen it reaches:
 * {@code mvn -q test -Dtest=ShowApp}. Not part of the plain test run (the name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class ShowApp {

    @Test
    public void show() {
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The cap of five stops a screen that keeps starting another from looping forever; a null
        // activity ends the walk early.
        for (int screens = 0; activity != null && screens < 5; screens++) {
            // Idling first lets delayed posts, such as a timed hand-over, run before the screen is
            // printed.
            shadowOf(Looper.getMainLooper()).idle();
            print(activity);
            if (activity instanceof GuideActivity) {
                // The guide's last page ends it, as a user's tap does.
                ViewPager pager = (ViewPager) activity.findViewById(R.id.pager_guide);
                // Jumping without animation and then idling lets the pager lay out the last page
                // before its button is searched for.
                pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
                shadowOf(Looper.getMainLooper()).idle();
                // The pager also holds neighbouring pages as children, so the button is found by
                // visibility rather than by index, and only the first visible one is clicked.
                for (int i = 0; i < pager.getChildCount(); i++) {
                    View button = pager.getChildAt(i).findViewById(R.id.guide_button);
                    if (button.getVisibility() == View.VISIBLE) {
                        System.out.println("  [tap the guide's last button]");
                        button.performClick();
                        break;
                    }
                }
            }
            // getNextStartedActivity consumes the recorded intent, so each started screen is
            // visited once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = next == null ? null : Robolectric.buildActivity(classOf(next), next).setup().get();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Expects an explicit component in the intent; a missing class is rethrown unchecked
            // so the run fails at once.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        // A finishing activity is still printed and marked, since it may already have started its
        // successor.
        System.out.println("== " + activity.getClass().getSimpleName() + ", title: " + activity.getTitle()
                + (activity.isFinishing() ? " (finishing)" : ""));
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("  texts:" + texts);
        // Only screens whose nav_view is a NavigationView get a drawer line; a null or other view
        // is skipped.
        View nav = activity.findViewById(R.id.nav_view);
        if (nav instanceof NavigationView) {
            Menu menu = ((NavigationView) nav).getMenu();
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                items.append(" [").append(menu.getItem(i).getTitle()).append(']');
            }
            System.out.println("  drawer:" + items);
        }
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view prunes its whole subtree, so texts inside gone containers are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts add nothing; a TextView showing "7" adds " [7]".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
