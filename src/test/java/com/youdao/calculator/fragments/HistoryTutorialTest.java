/*
 * Drives MainActivity's history, tutorial, game and share pages under Robolectric, with every test
 * starting from PageTestSupport.startMain and a wait until the history database answers. Tests
 * switch pages through select, which goes through the same nav handler as the drawer. The bridge
 * methods return JSON text, which json parses and field reads. History rows come from formulas
 * typed on the calculator, a method button and two games. The database tests use
 * closeAndHoldTheReopen to check what writes and reads do while the database is opening again. The
 * share test registers fake send apps in the shadow package manager before the chooser is built.
 */
package com.youdao.calculator.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.youdao.calculator.R;
import com.youdao.calculator.activities.GameShowoffActivity;
import com.youdao.calculator.activities.MainActivity;
import com.youdao.calculator.constant.Consts;
import com.youdao.calculator.history.HistoryDbHelper;
import com.youdao.calculator.history.HistoryItem;
import com.youdao.calculator.utils.ThreadWithFinish;
import com.youdao.calculator.view.CustomWebView;
import com.youdao.calculator.view.ImgTxtChooserDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.youdao.calculator.fragments.PageTestSupport.idle;
import static com.youdao.calculator.fragments.PageTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 8, 9 and 15: the history and tutorial pages and the share chooser, inside MainActivity.
 * Robolectric's WebView runs no script, so the tests call the __HistoryCtrl bridge methods as the
 * pages do and read what Java asked of the editor page from its last evaluated script.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTutorialTest {

    /**
     * A fresh activity for each test; calc and editor are looked up from it once in start and
     * reused by the helpers and tests.
     */
    private MainActivity main;
    private CalculatorFragment calc;
    private CustomWebView editor;

    @Before
    public void start() throws Exception {
        main = PageTestSupport.startMain();
        // readRecord returns null until the history database is open, so this polls it; waitFor
        // runs the main looper between tries and fails after 1200 tries 50 ms apart.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return HistoryDbHelper.getInstance(main).readRecord(false, 1) != null;
            }
        });
        calc = PageTestSupport.calculator(main);
        editor = PageTestSupport.editor(main);
    }

    /**
     * Fragments are added under the tag String.valueOf of their nav id, so the page just shown is
     * found by that tag; the unchecked cast means a wrong fragment type fails at the caller's
     * assignment, not here.
     */
    private <T> T select(int id) {
        main.onNavItemSelected(id);
        // Runs the fragment transaction queued by onNavItemSelected; without it findFragmentByTag
        // can still return the old page or null.
        idle();
        @SuppressWarnings("unchecked")
        T frag = (T) main.getSupportFragmentManager().findFragmentByTag(String.valueOf(id));
        return frag;
    }

    /** The editor reports a formula, then asks for its automatic result, as after every key. */
    private static void typeAndResult(CalculatorFragment page, String formula, String latex) {
        page.notifyEdit();
        page.setFormula(formula, latex);
        page.getResult();
        // Runs whatever the three calls posted to the main looper before the test reads history or
        // views.
        idle();
    }

    private static JsonArray json(String s) {
        return JsonParser.parseString(s).getAsJsonArray();
    }

    private static String field(JsonArray rows, int i, String name) {
        // JsonObject.get returns null for an absent member, so a missing name ends in a
        // NullPointerException rather than an empty string.
        return rows.get(i).getAsJsonObject().get(name).getAsString();
    }

    private static String today() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1; month and day are not zero-padded, which
        // matches the date text the history rows carry.
        return c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日";
    }

    private static ComponentName addShareApp(String pkg) {
        ComponentName app = new ComponentName(pkg, pkg + ".SendActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The MIME type is fixed and well-formed, so this checked exception is only rethrown
            // to satisfy the compiler.
            throw new AssertionError(e);
        }
        pm.addIntentFilterForActivity(app, filter);
        return app;
    }

    @Test
    public void calculatorRecordsListNewestFirstAndPageById() throws Exception {
        typeAndResult(calc, "1+1", "1+1");
        // a method button records the formula with the method's type
        calc.notifyEdit();
        calc.setFormula("x^(2)", "x^{2}");
        final ViewGroup ops = (ViewGroup) calc.getView().findViewById(R.id.calculator_ops);
        // The method buttons are polled because they are not yet there when setFormula returns;
        // the first button whose text is 求导 is clicked.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < ops.getChildCount(); i++) {
                    Button b = (Button) ops.getChildAt(i);
                    if (b.getText().toString().equals("求导")) {
                        b.performClick();
                        return true;
                    }
                }
                return false;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The button starts another activity; the test waits for that start before typing
                // the next formula.
                return shadowOf(main).getNextStartedActivity() != null;
            }
        });
        typeAndResult(calc, "2+3", "2+3");

        HistoryFragment history = select(R.id.nav_history);
        assertFalse(history.isInGame());
        WebView page = (WebView) history.getView().findViewById(R.id.history_webview);
        // The history page loads its HTML asset, is told to reset, and stays hidden until the page
        // reports back through resetFinish.
        assertEquals("file:///android_asset/edit/Mathbot History.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("window.__History.reset()", shadowOf(page).getLastEvaluatedJavascript());
        assertEquals(View.INVISIBLE, page.getVisibility());
        history.resetFinish();
        idle();
        assertEquals(View.VISIBLE, page.getVisibility());

        // With a null id getFormulas returns the newest rows: the three records come back newest
        // first with strictly falling ids.
        JsonArray rows = json(history.getFormulas(null));
        assertEquals(3, rows.size());
        assertEquals("2+3", field(rows, 0, "formula"));
        assertTrue(field(rows, 0, "result"), field(rows, 0, "result").startsWith("= 5"));
        assertEquals("x^{2}", field(rows, 1, "formula"));
        // A method-button record carries the method name, after a space, as its result.
        assertEquals(" 求导", field(rows, 1, "result"));
        assertEquals("1+1", field(rows, 2, "formula"));
        assertEquals(today(), field(rows, 2, "date"));
        long id0 = rows.get(0).getAsJsonObject().get("id").getAsLong();
        long id1 = rows.get(1).getAsJsonObject().get("id").getAsLong();
        long id2 = rows.get(2).getAsJsonObject().get("id").getAsLong();
        assertTrue(id0 > id1 && id1 > id2);

        // the next page starts below the last id shown
        JsonArray older = json(history.getFormulas(String.valueOf(id1)));
        assertEquals(1, older.size());
        assertEquals("1+1", field(older, 0, "formula"));
        // id2 is the oldest row, so nothing lies below it; a non-numeric id such as "undefined"
        // also yields the empty array rather than an exception.
        assertEquals("[]", history.getFormulas(String.valueOf(id2)));
        assertEquals("[]", history.getFormulas("undefined"));
    }

    @Test
    public void tapsOnHistoryAndTutorialLoadTheCalculator() throws Exception {
        HistoryFragment history = select(R.id.nav_history);
        // clickFormula passes the LaTeX to the editor page through window.__Editor.setFormula; the
        // idle then lets the switch to the calculator page happen.
        history.clickFormula("x^{2}+2x");
        assertEquals("window.__Editor.setFormula(\"x^{2}+2x\")", shadowOf(editor).getLastEvaluatedJavascript());
        idle();
        assertTrue(calc.isVisible());

        TutorialFragment tutorial = select(R.id.nav_tutorial);
        WebView page = (WebView) tutorial.getView().findViewById(R.id.webview);
        String url = main.getString(R.string.tutorial_default_uri);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // the page's examples, read from the asset it loads
        InputStream in = main.getAssets().open(url.substring("file:///android_asset/".length()));
        // The \A delimiter matches only at the start of input, so next() returns the whole file as
        // one token.
        String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // Collects every data-latex attribute value in document order; the first one is the
        // example that gets tapped.
        Matcher m = Pattern.compile("data-latex=\"([^\"]*)\"").matcher(html);
        ArrayList<String> examples = new ArrayList<>();
        while (m.find()) examples.add(m.group(1));
        assertTrue(examples.size() >= 12);
        String example = examples.get(0);
        tutorial.clickFormula(example);
        // The LaTeX goes inside a JavaScript string literal, so each backslash is doubled; for
        // example \frac arrives as \\frac.
        assertEquals("window.__Editor.setFormula(\"" + example.replace("\\", "\\\\") + "\")",
                shadowOf(editor).getLastEvaluatedJavascript());
        idle();
        assertTrue(calc.isVisible());
    }

    @Test
    public void gameRowsStayApartAndClearEmptiesOneList() throws Exception {
        typeAndResult(calc, "1+1", "1+1");
        GameFragment game = select(R.id.nav_game);
        // split drops the trailing empty string, so the game gets exactly four numbers: 3, 3, 8,
        // 8.
        game.setGameContent("3 3 8 8 ".split(" "));
        // Advances the main looper's clock by 7 seconds so that the win recorded next carries a
        // time of 7s.
        shadowOf(Looper.getMainLooper()).idleFor(7, TimeUnit.SECONDS);
        // 8/(3-8/3) = 8/(1/3) = 24 uses 3, 3, 8 and 8, so this formula wins the game.
        typeAndResult(game, "8/(3-8/3)", "8/(3-8/3)");
        game.setGameContent("1 1 1 1 ".split(" "));
        // The second game, 1 1 1 1, is given up without a formula.
        game.getView().findViewById(R.id.game_btn_giveup).performClick();
        idle();

        HistoryFragment history = select(R.id.nav_history);
        assertTrue(history.isInGame());
        JsonArray rows = json(history.getFormulas(null));
        assertEquals(2, rows.size());
        assertEquals("1 1 1 1 ", field(rows, 0, "formula"));
        // The given-up game is stored with gameType 3 and the won game with gameType 1; rows stay
        // newest first.
        assertEquals(3, rows.get(0).getAsJsonObject().get("gameType").getAsInt());
        assertEquals("3 3 8 8 ", field(rows, 1, "formula"));
        assertEquals(1, rows.get(1).getAsJsonObject().get("gameType").getAsInt());
        assertEquals("7s", field(rows, 1, "result"));

        // a won game is shown off with its numbers and time
        history.clickShare(field(rows, 1, "formula"), field(rows, 1, "result"));
        Intent showoff = shadowOf(main).getNextStartedActivity();
        assertEquals(GameShowoffActivity.class.getName(), showoff.getComponent().getClassName());
        assertEquals(Arrays.asList(3, 3, 8, 8), showoff.getIntegerArrayListExtra("game_numbers"));
        assertEquals("7", showoff.getStringExtra("game_timecost"));

        // clearing the game history, after the confirmation, leaves the calculator's
        history.onOptionsItemSelected(new RoboMenuItem(R.id.action_history_clear));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[]", history.getFormulas(null));
        // Leaving the game and returning to the calculator makes the history page show the
        // calculator's list again.
        main.onBackPressed();
        idle();
        select(R.id.nav_calculator);
        history = select(R.id.nav_history);
        assertFalse(history.isInGame());
        rows = json(history.getFormulas(null));
        assertEquals(1, rows.size());
        assertEquals("1+1", field(rows, 0, "formula"));
    }

    @Test
    public void recordQueuedWhileTheDatabaseIsClosedKeepsItsTime() throws Exception {
        final HistoryDbHelper db = HistoryDbHelper.getInstance(main);
        // The database is closed and its reopen held, so this write can't reach it: addRecord
        // returns false and the record waits in the queue.
        closeAndHoldTheReopen(db);
        assertFalse(db.addRecord("x^(3)", "x^{3}", 10));
        // Wait until the reopen has finished before the next write.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return db.readRecord(false, 1) != null;
            }
        });
        // the next record written flushes the queue first
        assertTrue(db.addRecord("x^(4)", "x^{4}", 11));
        HistoryFragment history = select(R.id.nav_history);
        JsonArray rows = json(history.getFormulas(null));
        assertEquals(2, rows.size());
        // The queued record is the older of the two rows and keeps the date from when it was
        // queued.
        assertEquals("x^{3}", field(rows, 1, "formula"));
        assertEquals(today(), field(rows, 1, "date"));
    }

    @Test
    public void historyAskedForWhileTheDatabaseOpensIsEmpty() throws Exception {
        HistoryFragment history = select(R.id.nav_history);
        closeAndHoldTheReopen(HistoryDbHelper.getInstance(main));
        // A read while the reopen is held returns the empty array at once.
        assertEquals("[]", history.getFormulas(null));
    }

    /**
     * Closes the database. getWritableDatabase waits for the helper's monitor: held on another
     * thread, the reopen can't end before the caller has found the database not ready and waits
     * in openDB again.
     */
    private static void closeAndHoldTheReopen(final HistoryDbHelper db) throws InterruptedException {
        HistoryDbHelper.closeDB();
        final Thread caller = Thread.currentThread();
        final CountDownLatch held = new CountDownLatch(1);
        // The helper thread takes db's monitor and keeps it, spinning, until the calling thread
        // shows TIMED_WAITING; only then does it release the monitor.
        new Thread(new Runnable() {
            public void run() {
                synchronized (db) {
                    held.countDown();
                    while (caller.getState() != Thread.State.TIMED_WAITING) Thread.yield();
                }
            }
        }).start();
        // await returns once the monitor is held, so the caller's next database call meets the
        // held monitor.
        held.await();
    }

    @Test
    public void laterReadPassesDoNotSkipTheOffsetAgain() throws Exception {
        HistoryDbHelper db = HistoryDbHelper.getInstance(main);
        for (String latex : new String[]{"a", "b", "c"}) assertTrue(db.addRecord(latex, latex, 10));
        // a formula left unsaved on stop (type 1) is not listed
        assertTrue(db.addRecord("d", "d", 1));
        assertTrue(db.addRecord("e", "e", 10));
        ArrayList<String> read = new ArrayList<>();
        // The rows newest first are e, d, c, b, a; the expected c, b, a leaves out e through the
        // first argument and d by its type, and a is still read on a later pass.
        for (HistoryItem item : db.readRecord(false, 1, 2)) read.add(item.latex);
        assertEquals(Arrays.asList("c", "b", "a"), read);
    }

    @Test
    public void nativeListShowsAShortOldestPage() throws Exception {
        HistoryDbHelper db = HistoryDbHelper.getInstance(main);
        assertTrue(db.addRecord("x^(3)", "x^{3}", 10));
        assertTrue(db.addRecord("x^(4)", "x^{4}", 11));
        HistoryFragment history = select(R.id.nav_history);
        ViewGroup list = (ViewGroup) history.getView().findViewById(R.id.history_container);
        int before = list.getChildCount();
        // With mBound set to 1, reload is expected to add both records as rows.
        history.mBound = 1;
        history.reload();
        assertEquals(before + 2, list.getChildCount());
    }

    @Test
    public void shareChooserListsSendAppsAndSendsOnceTheProducerFinished() throws Exception {
        final ComponentName app = addShareApp("com.example.share0");
        // Six send apps in all, share0 to share5; the first one is the one the test taps.
        for (int i = 1; i < 6; i++) addShareApp("com.example.share" + i);
        HistoryFragment history = select(R.id.nav_history);
        // the page's resetFinish prepares the chooser
        history.resetFinish();
        idle();
        history.onOptionsItemSelected(new RoboMenuItem(R.id.action_history_share));
        idle();
        final ImgTxtChooserDialog dialog = (ImgTxtChooserDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final ViewGroup apps = (ViewGroup) dialog.findViewById(R.id.share_layout);
        // One child per app that takes image sends.
        assertEquals(6, apps.getChildCount());
        // the apps wrap onto a second line
        assertTrue(apps.getChildAt(5).getTop() > apps.getChildAt(0).getTop());

        // Robolectric's WebView has no size, so the list's picture can't be made: the failure toast
        apps.getChildAt(0).performClick();
        idle();
        assertEquals(main.getString(R.string.share_fail), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        // A failed share dismisses the dialog and starts no activity.
        assertFalse(dialog.isShowing());

        // a producer still at work is waited for, then its picture is sent
        final File picture = new File(Consts.TMP_FILE_NAME);
        // Deleted first so that exists() at the end proves the producer wrote it.
        picture.delete();
        // Sleeps 300 ms, then creates an empty picture file, and only then calls super.run; on any
        // exception it returns without calling super.run.
        ThreadWithFinish producer = new ThreadWithFinish(null, null) {
            @Override
            public void run() {
                try {
                    Thread.sleep(300);
                    picture.getParentFile().mkdirs();
                    new java.io.FileOutputStream(picture).close();
                } catch (Exception e) {
                    return;
                }
                super.run();
            }
        };
        // Points the chooser at the picture and the producer; the tap below comes while the
        // producer is still asleep, so the send must wait for it.
        dialog.setInfo(main, "_history", "", Uri.fromFile(picture), producer);
        dialog.show();
        producer.start();
        apps.getChildAt(0).performClick();
        idle();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The intent goes to the app in the first slot, share0, carrying the picture's Uri as
        // EXTRA_STREAM.
        assertEquals(app, sent.getComponent());
        assertEquals(Uri.fromFile(picture), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(picture.exists());

        // no app takes the type: the empty text replaces the list
        ImgTxtChooserDialog none = new ImgTxtChooserDialog(main, "audio/x-none");
        assertEquals(View.GONE, none.findViewById(R.id.share_content).getVisibility());
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty_text).getVisibility());
    }
}
