/*
 * Exercises MainActivity under Robolectric with the first-run flag and version already stored, so
 * a launch lands straight on the main screen. Helpers start the activity, select drawer entries,
 * press back and find the single visible fragment. Each helper idles the main looper so fragment
 * transactions and posted work complete before any assertion. The tests cover page switching and
 * back navigation, recreation, key repeat on a held key and keyboard page offsets. They also cover
 * the share entry, the cover guide sequence and closing on a relaunch right after exit. Pages are
 * looked up by the tag formed from their menu item id.
 */
package com.youdao.calculator.activities;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.youdao.calculator.R;
import com.youdao.calculator.fragments.CalculatorFragment;
import com.youdao.calculator.fragments.FeedbackFragment;
import com.youdao.calculator.fragments.GameFragment;
import com.youdao.calculator.fragments.HistoryFragment;
import com.youdao.calculator.fragments.SettingFragment;
import com.youdao.calculator.fragments.PageTestSupport;
import com.youdao.calculator.fragments.TutorialFragment;
import com.youdao.calculator.model.KeyboardModel;
import com.youdao.calculator.view.KeyboardLayout;
import com.youdao.calculator.view.WrappedVerticalViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2: the main screen, its drawer, the back-press rules, the cover guide and the relaunch guard.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Default preferences of the test application; tests add keys here before starting the
     * activity.
     */
    private SharedPreferences prefs;

    @Before
    public void notFirstRun() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the values are in place before any activity reads them.
        prefs.edit().putBoolean("pref_key_first_open_app", false).putString("pref_key_version", "20001").commit();
    }

    private MainActivity start() {
        // setup drives create, start, resume and the first layout, and the idle then runs anything
        // posted during them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private Fragment select(MainActivity main, int id) {
        main.onNavItemSelected(id);
        shadowOf(Looper.getMainLooper()).idle();
        // Relies on pages being added under their menu item id as a decimal string tag; yields
        // null if none was added.
        return main.getSupportFragmentManager().findFragmentByTag(String.valueOf(id));
    }

    private Fragment back(MainActivity main) {
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back presses may switch pages through posted work, so the looper is drained before
        // reading the visible fragment.
        return shown(main);
    }

    private Fragment shown(MainActivity main) {
        // Returns the first visible fragment in manager order, or null; the tests expect exactly
        // one page visible at a time.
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
            // Every drawer entry, including share, must be visible on a normal launch.
            assertTrue(menu.findItem(id).isVisible());
        }
        assertTrue(shown(main) instanceof CalculatorFragment);
        // The action bar title follows the selected page's menu title.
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
        // The history page records that it was opened over the game, and that decides where back
        // returns.
        assertTrue(((HistoryFragment) shown(main)).isInGame());
        assertTrue(back(main) instanceof GameFragment);
        Fragment calculator = back(main);
        // Excluding GameFragment makes sure back lands on the plain calculator page and not on a
        // subclass of it.
        assertTrue(calculator instanceof CalculatorFragment && !(calculator instanceof GameFragment));

        // The first back press on the calculator only warns; a second one within 3 s would exit.
        main.onBackPressed();
        // The toast text is compared exactly, so changing that string breaks this check.
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void recreatedScreenKeepsItsPage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        select(controller.get(), R.id.nav_history);
        // recreate destroys and rebuilds the activity with saved state, as a configuration change
        // does.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = controller.get();
        int visible = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) visible++;
        }
        // Exactly one visible page guards against a second page being added on top of the restored
        // history page.
        assertEquals(1, visible);
        assertTrue(shown(main) instanceof HistoryFragment);
        assertTrue(back(main) instanceof CalculatorFragment);
    }

    /** Sets a listener that records each key and the thread it came on, and returns the backspace key. */
    private View heldKey(MainActivity main, final List<String> keys, final List<Thread> threads) {
        // Walks up from the key to its enclosing KeyboardLayout, whose listener receives the key
        // events; the cast fails if no such ancestor exists.
        View key = main.findViewById(R.id.keyboard_backspace);
        View v = key;
        while (!(v instanceof KeyboardLayout)) {
            v = (View) v.getParent();
        }
        ((KeyboardLayout) v).setOnKeyBoardListener(new KeyboardLayout.OnKeyBoardListener() {
            public void onKey(String token, boolean isImageToken) {
                // String.valueOf records a null token as "null", which keyTappedAgainRepeatsOnce
                // checks never appears.
                keys.add(String.valueOf(token));
                threads.add(Thread.currentThread());
            }

            public void onKeyboardPageSelected(int pageIndex) {
            }
        });
        return key;
    }

    private static void touch(View key, int action) {
        // Event times are zero and the touch point (1, 1) lies inside the key; only the action
        // differs between calls.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    @Test
    public void heldKeyRepeatsOnTheUiThread() throws Exception {
        final List<String> keys = new CopyOnWriteArrayList<String>();
        List<Thread> threads = new CopyOnWriteArrayList<Thread>();
        View key = heldKey(start(), keys, threads);
        touch(key, MotionEvent.ACTION_DOWN);
        // Polls until at least two key events have arrived; the loop below then checks that every
        // callback ran on the main looper thread.
        PageTestSupport.waitFor(() -> keys.size() >= 2);
        // CANCEL ends the hold so no further repeats fire after the test.
        touch(key, MotionEvent.ACTION_CANCEL);
        for (Thread t : threads) {
            assertSame(Looper.getMainLooper().getThread(), t);
        }
    }

    @Test
    public void keyTappedAgainRepeatsOnce() throws Exception {
        List<String> keys = new CopyOnWriteArrayList<String>();
        View key = heldKey(start(), keys, new CopyOnWriteArrayList<Thread>());
        long begin = System.currentTimeMillis();
        touch(key, MotionEvent.ACTION_DOWN);
        touch(key, MotionEvent.ACTION_CANCEL);
        // A press, a cancel and a second press within milliseconds must not leave two repeat
        // timers running.
        touch(key, MotionEvent.ACTION_DOWN);
        while (System.currentTimeMillis() - begin < 1500) {
            PageTestSupport.idle();
            Thread.sleep(20);
        }
        touch(key, MotionEvent.ACTION_CANCEL);
        long held = System.currentTimeMillis() - begin;
        PageTestSupport.idle();
        int interval = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.keyPressInterval);
        // One event per keyPressInterval bounds the count. Held 1550 ms with an interval of 100 ms
        // allows at most 15 events, and a leftover timer from the first press would roughly double
        // that.
        assertTrue(keys.toString(), keys.size() <= held / interval);
        // A "null" entry would mean a key event fired with no token.
        assertFalse(keys.contains("null"));
    }

    @Test
    public void keyboardPageStartsBelowAPartlyFilledRow() {
        // The first page has seven keys, so its last row is only partly filled; the second page
        // holds one key.
        List<List<KeyboardModel>> pages = new Gson().fromJson(
                "[[{symbol:1},{symbol:2},{symbol:3},{symbol:4},{symbol:5},{symbol:6},{symbol:7}],[{symbol:x}]]",
                new TypeToken<List<List<KeyboardModel>>>() {
                }.getType());
        WrappedVerticalViewPager pager = new WrappedVerticalViewPager(start());
        pager.setSubViews(pages);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Each page is measured 600 px wide with unbounded height, so it takes its natural
            // height before layout.
            pager.getChildAt(i).measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
        pager.layout(0, 0, 600, 2000);
        // The offset reported for page 1 must equal where layout actually placed it, so that page
        // does not overlap the partly filled row above.
        assertEquals(pager.getChildAt(1).getTop(), pager.getCurrentItemY(1));
    }

    @Test
    public void shareEntryOffersTheAppAndKeepsThePage() {
        MainActivity main = start();
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_shareme));
        // idleFor advances the looper clock by 300 ms so delayed posts run, which a plain idle
        // would not do.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        assertEquals(android.content.Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        // Sharing starts a chooser but leaves the visible page unchanged.
        assertTrue(shown(main) instanceof CalculatorFragment);
    }

    @Test
    public void coverStepsThroughFourImagesThenStaysHidden() {
        MainActivity main = start();
        View cover = main.findViewById(R.id.cover);
        ImageView image = (ImageView) main.findViewById(R.id.iv_guide_img);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // The expected images go 2, 3, 5, then 4, not in numeric order.
        int[] order = {R.drawable.ic_cover_guide_2, R.drawable.ic_cover_guide_3, R.drawable.ic_cover_guide_5,
                R.drawable.ic_cover_guide_4};
        for (int drawable : order) {
            cover.performClick();
            assertEquals(drawable, shadowOf(image.getDrawable()).getCreatedFromResId());
            assertEquals(View.VISIBLE, cover.getVisibility());
        }
        // The fifth click, after the last image, hides the cover.
        cover.performClick();
        assertEquals(View.GONE, cover.getVisibility());

        // A second launch with the same preferences must not show the cover again, so its
        // dismissal has to be stored.
        assertEquals(View.GONE, start().findViewById(R.id.cover).getVisibility());
    }

    @Test
    public void relaunchRightAfterExitCloses() {
        // An exit time of now triggers the guard; the key is case-sensitive, including its capital
        // K.
        prefs.edit().putLong("pref_Key_LastExitTime", System.currentTimeMillis()).commit();
        assertTrue(start().isFinishing());

        // An exit time one hour earlier (3 600 000 ms) is outside the guard window, so the screen
        // stays open.
        prefs.edit().putLong("pref_Key_LastExitTime", System.currentTimeMillis() - 3600 * 1000L).commit();
        assertFalse(start().isFinishing());
    }
}
