/*
 * Plays the 24 game inside the main activity under Robolectric. start clears first-run flags,
 * builds the activity and waits for the expression engine; each test then opens the game page,
 * types answers through the fragment's bridge calls, and checks the success view, the timer and
 * the stored records. Time moves only when the main looper's clock is advanced, so timer readings
 * such as 7s are exact. solution brute-forces an answer so the win test works for any random
 * puzzle, and a separate test builds the show-off activity straight from an intent.
 */
package com.youdao.calculator.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.youdao.calculator.R;
import com.youdao.calculator.activities.GameShowoffActivity;
import com.youdao.calculator.activities.MainActivity;
import com.youdao.calculator.constant.Consts;
import com.youdao.calculator.constant.PreferenceConsts;
import com.youdao.calculator.history.HistoryDbHelper;
import com.youdao.calculator.symja.SymjaManager;
import com.youdao.calculator.view.GameNumLayout;
import com.youdao.calculator.view.ImgTxtChooserDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 13 and 14: the 24 game inside MainActivity, its records and history, and the show-off screen.
 * The editor page is played by calling the bridge methods in the page's order: setFormula, then getResult.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * The application's default preferences, which the activity also reads, so writes made here
     * change what the game page shows.
     */
    private SharedPreferences prefs;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // These flags are written before the activity is built. commit is synchronous, so the
        // values are stored before setup runs.
        prefs.edit().putBoolean("pref_key_first_open_app", false).putString("pref_key_version", "20001")
                .putBoolean("pref_Key_show_cover_v2", false).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getInstance throws IllegalStateException while the engine isn't available. The loop
        // idles and retries every 50 ms, and rethrows after more than 100 retries.
        for (int i = 0; ; i++) {
            idle();
            try {
                SymjaManager.getInstance();
                break;
            } catch (IllegalStateException e) {
                if (i > 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper's clock by whole seconds and runs everything due in that span; the
     * game timer follows this clock.
     */
    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    private GameFragment openGame() {
        main.onNavItemSelected(R.id.nav_game);
        idle();
        return (GameFragment) main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.nav_game));
    }

    /**
     * Passes the same text as both formula and LaTeX, then calls getResult, in the page's order,
     * so the game checks the answer.
     */
    private static void type(GameFragment game, String formula) {
        game.setFormula(formula, formula);
        game.getResult();
        idle();
    }

    /**
     * Reads the four number views in order; any non-numeric text would throw
     * NumberFormatException.
     */
    private static int[] shownNums(GameFragment game) {
        int[] ids = {R.id.game_num_1, R.id.game_num_2, R.id.game_num_3, R.id.game_num_4};
        int[] nums = new int[4];
        for (int i = 0; i < 4; i++) {
            nums[i] = Integer.parseInt(((TextView) game.getView().findViewById(ids[i])).getText().toString());
        }
        return nums;
    }

    private static View view(GameFragment game, int id) {
        return game.getView().findViewById(id);
    }

    /** Game records, newest first, as the history page reads them. */
    private JsonArray records() throws Exception {
        // The read is retried on NullPointerException every 50 ms and rethrown after more than 50
        // retries.
        for (int i = 0; ; i++) {
            try {
                return JsonParser.parseString(HistoryDbHelper.getInstance(main)
                        .readJsonArray(true, 0, 20, null)).getAsJsonArray();
            } catch (NullPointerException e) {
                if (i > 50) throw e;
                Thread.sleep(50);
            }
        }
    }

    /** An expression over values v[0..n) with texts e[0..n) that gives 24, or null. */
    private static String solution(double[] v, String[] e, int n) {
        // Base case with one value left. A tolerance is used because division leaves fractions
        // such as 8/3 that need not land exactly on 24.
        if (n == 1) return Math.abs(v[0] - 24) < 1e-6 ? e[0] : null;
        // Tries every ordered pair so that - and / are covered in both directions. The pair is
        // replaced by its result in the last slot of the shorter arrays, and the search recurses
        // on them.
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                if (i == j) continue;
                double[] nv = new double[n - 1];
                String[] ne = new String[n - 1];
                for (int m = 0, k = 0; m < n; m++) {
                    if (m != i && m != j) { nv[k] = v[m]; ne[k++] = e[m]; }
                }
                // All four results are computed up front. Dividing by a zero v[j] gives Infinity
                // or NaN in double arithmetic, but that case is skipped before use.
                double[] r = {v[i] + v[j], v[i] - v[j], v[i] * v[j], v[i] / v[j]};
                String[] ops = {"+", "-", "*", "/"};
                for (int t = 0; t < 4; t++) {
                    if (t == 3 && v[j] == 0) continue;
                    nv[n - 2] = r[t];
                    // Parentheses keep each step's order in the text. For 3 3 8 8, one answer is
                    // (8/(3-(8/3))) = 8/(1/3) = 24.
                    ne[n - 2] = "(" + e[i] + ops[t] + e[j] + ")";
                    String s = solution(nv, ne, n - 1);
                    if (s != null) return s;
                }
            }
        }
        return null;
    }

    @Test
    public void coverThenWinRecordsTheTimeAndShowsOff() throws Exception {
        GameFragment game = openGame();
        // A freshly opened game is already running, with the cover shown.
        assertTrue(game.isInGame());
        View cover = view(game, R.id.game_cover);
        assertEquals(View.VISIBLE, cover.getVisibility());
        cover.performClick();
        assertEquals(View.GONE, cover.getVisibility());
        // Tapping the cover hides it and stores false under the cover preference; the next test
        // sets the same value and finds the cover gone.
        assertFalse(prefs.getBoolean(PreferenceConsts.PREF_KEY_SHOW_GAME_COVER, true));

        int[] nums = shownNums(game);
        double[] v = new double[4];
        String[] e = new String[4];
        for (int i = 0; i < 4; i++) {
            // Each number is between 1 and 13.
            assertTrue(nums[i] >= 1 && nums[i] <= 13);
            v[i] = nums[i];
            e[i] = String.valueOf(nums[i]);
        }
        String answer = solution(v, e, 4);
        assertNotNull("puzzle must be solvable: " + Arrays.toString(nums), answer);

        // Seven seconds pass before the answer, so both the success time and the timer read 7s.
        wait(7);
        type(game, answer);
        assertEquals(View.VISIBLE, view(game, R.id.game_success_view).getVisibility());
        assertTrue(((TextView) view(game, R.id.game_success_time)).getText().toString().contains("7s"));
        assertEquals("7s", ((TextView) view(game, R.id.game_timer_txt)).getText().toString());

        JsonObject rec = records().get(0).getAsJsonObject();
        // The record's formula is the four numbers as shown, each followed by a space.
        assertEquals(e[0] + " " + e[1] + " " + e[2] + " " + e[3] + " ", rec.get("formula").getAsString());
        assertEquals("7s", rec.get("result").getAsString());
        assertEquals(1, rec.get("gameType").getAsInt());

        view(game, R.id.game_btn_showoff).performClick();
        Intent showoff = shadowOf(main).getNextStartedActivity();
        assertEquals(GameShowoffActivity.class.getName(), showoff.getComponent().getClassName());
        // The show-off intent carries the numbers sorted ascending and the time as bare seconds.
        Arrays.sort(nums);
        ArrayList<Integer> sorted = new ArrayList<>();
        for (int n : nums) sorted.add(n);
        assertEquals(sorted, showoff.getIntegerArrayListExtra("game_numbers"));
        assertEquals("7", showoff.getStringExtra("game_timecost"));

        // a later edit of the solved line records nothing more; "next" starts a fresh round
        type(game, answer);
        assertEquals(1, records().size());
        view(game, R.id.game_btn_next).performClick();
        assertEquals(View.GONE, view(game, R.id.game_success_view).getVisibility());
        // Next hides the success view and restarts the timer at 0s.
        assertEquals("0s", ((TextView) view(game, R.id.game_timer_txt)).getText().toString());
    }

    @Test
    public void wrongAnswersDoNotWinAndGivingUpRecordsAFailure() throws Exception {
        prefs.edit().putBoolean(PreferenceConsts.PREF_KEY_SHOW_GAME_COVER, false).commit();
        GameFragment game = openGame();
        assertEquals(View.GONE, view(game, R.id.game_cover).getVisibility());
        // Fixed numbers replace the random puzzle. split drops the trailing empty string, which
        // leaves exactly four numbers.
        game.setGameContent("3 3 8 8 ".split(" "));
        assertEquals("3 3 8 8 ", ((GameNumLayout) view(game, R.id.game_num_layout)).getText());

        // None of these three answers is accepted, and no record is written.
        type(game, "3*8");             // 24, but not with all four numbers
        type(game, "3+3+8+8");         // all four numbers, but 22
        type(game, "3*8*(3-3+1)");     // 24 with a fifth number
        assertEquals(View.GONE, view(game, R.id.game_success_view).getVisibility());
        assertEquals(0, records().size());

        wait(4);
        // Giving up after four seconds records the puzzle with that time; a new puzzle then
        // starts, with give-up shown again and the timer at 0s.
        view(game, R.id.game_btn_giveup).performClick();
        JsonObject rec = records().get(0).getAsJsonObject();
        assertEquals("3 3 8 8 ", rec.get("formula").getAsString());
        assertEquals("4s", rec.get("result").getAsString());
        assertEquals(3, rec.get("gameType").getAsInt());
        // the next puzzle is running
        assertEquals(View.VISIBLE, view(game, R.id.game_btn_giveup).getVisibility());
        assertEquals("0s", ((TextView) view(game, R.id.game_timer_txt)).getText().toString());
    }

    @Test
    public void gameHistoryReplaysAPuzzleAndMarksAFastWin() throws Exception {
        prefs.edit().putBoolean(PreferenceConsts.PREF_KEY_SHOW_GAME_COVER, false).commit();
        GameFragment game = openGame();
        game.setGameContent("3 3 8 8 ".split(" "));
        // Giving up creates the record that the history page will list.
        view(game, R.id.game_btn_giveup).performClick();

        // history button on the game page opens the game history
        game.optionsItemClickById(R.id.action_history);
        idle();
        HistoryFragment history = (HistoryFragment) main.getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(R.id.nav_history));
        assertTrue(history.isVisible() && history.isInGame());
        // getFormulas(null) returns the same JSON rows, and the newest row is the puzzle just
        // given up.
        JsonArray rows = JsonParser.parseString(history.getFormulas(null)).getAsJsonArray();
        String formula = rows.get(0).getAsJsonObject().get("formula").getAsString();

        // A formula that is not a game record only shows a toast and leaves the history page up.
        history.clickFormula("x^2");
        idle();
        assertEquals(main.getString(R.string.game_press_nouse), ShadowToast.getTextOfLatestToast());
        assertTrue(history.isVisible());

        // Clicking the stored numbers switches to the game page with the same puzzle.
        history.clickFormula(formula);
        idle();
        assertTrue(game.isVisible());
        assertTrue(Arrays.equals(new int[]{3, 3, 8, 8}, shownNums(game)));

        // 8/(3-8/3) = 8/(1/3) = 24 uses each number once. This win after two seconds is stored
        // with type 2, while the seven-second win in the first test got type 1.
        wait(2);
        type(game, "8/(3-8/3)");
        JsonObject rec = records().get(0).getAsJsonObject();
        assertEquals("3 3 8 8 ", rec.get("formula").getAsString());
        assertEquals("2s", rec.get("result").getAsString());
        assertEquals(2, rec.get("gameType").getAsInt());
    }

    @Test
    public void showOffScreenShowsNumbersAndTimeSavesAndSharesItsPicture() throws Exception {
        // Any old picture is deleted first, so content found below comes from this activity;
        // TMP_FILE_NAME is used as a plain path.
        File picture = new File(Consts.TMP_FILE_NAME);
        picture.delete();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameShowoffActivity.class);
        intent.putIntegerArrayListExtra("game_numbers", new ArrayList<>(Arrays.asList(1, 5, 5, 5)));
        intent.putExtra("game_timecost", "12");
        ActivityController<GameShowoffActivity> controller =
                Robolectric.buildActivity(GameShowoffActivity.class, intent).setup();
        GameShowoffActivity act = controller.get();
        int[] ids = {R.id.gameshowoff_num1, R.id.gameshowoff_num2, R.id.gameshowoff_num3, R.id.gameshowoff_num4};
        String shown = "";
        // The four views together read 1555, the numbers in the order given.
        for (int id : ids) shown += ((TextView) act.findViewById(id)).getText();
        assertEquals("1555", shown);
        assertEquals("12", ((TextView) act.findViewById(R.id.gameshowoff_time)).getText().toString());

        // The picture is saved asynchronously, so the loop waits until the file has content and
        // fails after about 100 rounds of 50 ms.
        for (int i = 0; picture.length() == 0; i++) {
            if (i > 100) fail("picture not saved");
            idle();
            Thread.sleep(50);
        }

        shadowOf(act).clickMenuItem(R.id.action_share);
        // Share opens a chooser dialog, and onChoose is called by hand with a package and activity
        // that exist only in this test.
        ImgTxtChooserDialog dialog = (ImgTxtChooserDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.onChoose("com.example.share", "com.example.share.SendActivity");
        idle();
        // The send intent carries the saved picture's file Uri as its stream.
        Intent sent = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(Uri.fromFile(picture), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        controller.destroy();
    }
}
