package com.youdao.calculator.activities;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.youdao.calculator.R;
import com.youdao.calculator.fragments.CalculatorFragment;
import com.youdao.calculator.fragments.FeedbackFragment;
import com.youdao.calculator.fragments.GameFragment;
import com.youdao.calculator.fragments.HistoryFragment;
import com.youdao.calculator.fragments.SettingFragment;
import com.youdao.calculator.fragments.TutorialFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2: the main screen, its drawer, the back-press rules, the cover guide and the relaunch guard.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private SharedPreferences prefs;

    @Before
    public void notFirstRun() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("pref_key_first_open_app", false).putString("pref_key_version", "20001").commit();
    }

    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private Fragment select(MainActivity main, int id) {
        main.onNavItemSelected(id);
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag(String.valueOf(id));
    }

    private Fragment back(MainActivity main) {
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return shown(main);
    }

    private Fragment shown(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void drawerPagesAndBackPresses() {
        MainActivity main = start();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        int[] entries = {R.id.nav_calculator, R.id.nav_history, R.id.nav_tutorial, R.id.nav_settings,
                R.id.nav_feedback, R.id.nav_game, R.id.nav_shareme};
        for (int id : entries) {
            assertTrue(menu.findItem(id).isVisible());
        }
        assertTrue(shown(main) instanceof CalculatorFragment);
        assertEquals(menu.findItem(R.id.nav_calculator).getTitle(), main.getSupportActionBar().getTitle());

        assertTrue(select(main, R.id.nav_tutorial) instanceof TutorialFragment);
        assertTrue(select(main, R.id.nav_settings) instanceof SettingFragment);
        assertTrue(select(main, R.id.nav_feedback) instanceof FeedbackFragment);
        assertEquals(menu.findItem(R.id.nav_feedback).getTitle(), main.getSupportActionBar().getTitle());

        // history -> calculator; game -> calculator; history opened from the game -> game
        assertTrue(select(main, R.id.nav_history) instanceof HistoryFragment);
        assertTrue(back(main) instanceof CalculatorFragment);
        assertTrue(select(main, R.id.nav_game) instanceof GameFragment);
        assertTrue(select(main, R.id.nav_history) instanceof HistoryFragment);
        assertTrue(((HistoryFragment) shown(main)).isInGame());
        assertTrue(back(main) instanceof GameFragment);
        Fragment calculator = back(main);
        assertTrue(calculator instanceof CalculatorFragment && !(calculator instanceof GameFragment));

        // The first back press on the calculator only warns; a second one within 3 s would exit.
        main.onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void shareEntryOffersTheAppAndKeepsThePage() {
        MainActivity main = start();
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_shareme));
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        assertEquals(android.content.Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(shown(main) instanceof CalculatorFragment);
    }

    @Test
    public void coverStepsThroughFourImagesThenStaysHidden() {
        MainActivity main = start();
        View cover = main.findViewById(R.id.cover);
        ImageView image = (ImageView) main.findViewById(R.id.iv_guide_img);
        assertEquals(View.VISIBLE, cover.getVisibility());
        int[] order = {R.drawable.ic_cover_guide_2, R.drawable.ic_cover_guide_3, R.drawable.ic_cover_guide_5,
                R.drawable.ic_cover_guide_4};
        for (int drawable : order) {
            cover.performClick();
            assertEquals(drawable, shadowOf(image.getDrawable()).getCreatedFromResId());
            assertEquals(View.VISIBLE, cover.getVisibility());
        }
        cover.performClick();
        assertEquals(View.GONE, cover.getVisibility());

        assertEquals(View.GONE, start().findViewById(R.id.cover).getVisibility());
    }

    @Test
    public void relaunchRightAfterExitCloses() {
        prefs.edit().putLong("pref_Key_LastExitTime", System.currentTimeMillis()).commit();
        assertTrue(start().isFinishing());

        prefs.edit().putLong("pref_Key_LastExitTime", System.currentTimeMillis() - 3600 * 1000L).commit();
        assertFalse(start().isFinishing());
    }
}
