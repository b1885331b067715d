/*
 * Runs one round at a time on the calculator editor. initControls resumes a saved round, shows the
 * cover or deals a new one. The timer keeps the milliseconds of finished running spans plus the
 * start of the current span. A daemon Timer posts a text update to the UI thread each second.
 * getResult runs on the JavaScript bridge thread, checks each result and posts a win to the UI
 * thread. mGameTimer is the lock for all round state, and endRound under it lets a round end only
 * once, whether by a win or a give-up.
 */
package com.youdao.calculator.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.youdao.calculator.R;
import com.youdao.calculator.annotation.ViewId;
import com.youdao.calculator.constant.PreferenceConsts;
import com.youdao.calculator.history.HistoryDbHelper;
import com.youdao.calculator.listener.SymjaInitListener;
import com.youdao.calculator.symja.SymjaManager;
import com.youdao.calculator.utils.Stats;
import com.youdao.calculator.view.GameNumLayout;
import com.youdao.calculator.view.KeyboardLayout;
import com.youdao.tools.PreferenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The 24 game: four numbers from 1 to 13 that can make 24, typed as an expression in the calculator
 * editor. The round is won when the last line uses exactly these numbers and its automatic result is
 * 24. Wins and give-ups are stored as type-101 records.
 */
public class GameFragment extends CalculatorFragment {
    private static final String TAG = "game";
    private static final String STATE_GAME_NUMS = "game_nums";
    private static final String STATE_GAME_TIME = "game_time";
    /**
     * Put into the win record's result text for a win under TOO_FAST_SECONDS.
     */
    private static final String TOO_FAST_KEY = "toofast";
    // a win within this many seconds is marked "toofast"
    private static final int TOO_FAST_SECONDS = 5;

    @ViewId(R.id.game_num_layout)
    private GameNumLayout mGameNumLayout;
    @ViewId(R.id.game_timer_txt)
    private TextView mTimerTxt;
    @ViewId(R.id.game_success_view)
    private View mSuccessView;
    @ViewId(R.id.game_success_time)
    private TextView mSuccessTimeTxt;
    @ViewId(R.id.game_btn_showoff)
    private View mShowoffBtn;
    @ViewId(R.id.game_btn_next)
    private View mNextBtn;
    @ViewId(R.id.game_btn_giveup)
    private View mGiveupBtn;
    @ViewId(R.id.game_cover)
    private View mCoverView;
    @ViewId(R.id.math_keyboard)
    private KeyboardLayout mGameKeyboard;

    /**
     * Ticks the timer text once a second; also the lock between a stop and a text update.
     */
    final Timer mGameTimer = new Timer("game24timer", true);
    /**
     * The repeating tick, or null when the timer is not counting; startTicking schedules only when
     * it is null, so at most one tick runs.
     */
    private CustomRunnable mTimerTask = null;

    /**
     * The four dealt numbers in display order; null until the first round starts.
     */
    private int[] mNums = null;
    /**
     * Milliseconds from running spans that have already been closed.
     */
    private long mElapsedBefore = 0;
    /**
     * The elapsedRealtime at which the current span began, or -1 while paused. For example, 3000
     * ms banked and a resume at T give 5 seconds at T+2500: (3000+2500)/1000.
     */
    private long mRunningSince = -1;
    /**
     * Read from the JavaScript thread in getResult, hence volatile. It starts true, so a result
     * before any round is dealt wins nothing.
     */
    private volatile boolean mGameOver = true;
    /**
     * The winning expression for the show-off button; each new round clears it.
     */
    private String mSolution = null;
    /**
     * The winning time as text, such as "12s".
     */
    private String mTimeStr = null;
    private final Random mRandom = new Random();

    /**
     * Runs on the Timer's thread, where views cannot be touched, so each tick posts an update to
     * the UI thread instead.
     */
    static class CustomRunnable extends TimerTask {
        volatile GameFragment gameFragment;
        /**
         * stopTicking clears this before cancel, so a run already under way that has not yet read
         * it posts nothing.
         */
        volatile boolean mRunning = true;

        CustomRunnable(GameFragment gameFragment) {
            this.gameFragment = gameFragment;
        }

        @Override
        public void run() {
            // A detached fragment has no activity; that tick is skipped.
            Activity act = gameFragment.getActivity();
            if (act != null && mRunning) {
                act.runOnUiThread(new TimerUpdateRunnable(this));
            }
        }
    }

    @Override
    public boolean isInGame() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_game;
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        super.initControls(savedInstanceState);
        // super stored this page in SymjaInitListener, which completes only once: a completion still
        // pending goes back to the calculator page, and the game editor gets its page-loaded
        // handling and an enabled keyboard here.
        try {
            // The calculator page is found by the tag that is its nav id as a string.
            CalculatorFragment calculator = (CalculatorFragment) getFragmentManager()
                    .findFragmentByTag(String.valueOf(R.id.nav_calculator));
            if (calculator != null) {
                SymjaInitListener.setCalculateInited(null, calculator);
            }
        } catch (Throwable e) {
            // Any failure here is only printed, so the game still gets set up.
            e.printStackTrace();
        }
        onSymjaWebviewComplete("");
        // The keyboard stays on its first page (digits and operators).
        mGameKeyboard.disablePager();

        int[] nums = null;
        long time = 0;
        // A saved round brings back its numbers and elapsed milliseconds.
        if (savedInstanceState != null) {
            nums = savedInstanceState.getIntArray(STATE_GAME_NUMS);
            time = savedInstanceState.getLong(STATE_GAME_TIME, 0);
        }
        // Only a saved array of exactly four numbers resumes a round. Otherwise the cover shows
        // while its preference is on (default true), and else a new round is dealt.
        if (nums != null && nums.length == 4) {
            startGame(nums, time);
        } else if (PreferenceUtil.getBoolean(PreferenceConsts.PREF_KEY_SHOW_GAME_COVER, true)) {
            mCoverView.setVisibility(View.VISIBLE);
        } else {
            startNewGame();
        }
        Stats.doPageEvent("GamePage");
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        mCoverView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Turns the cover off for good, so later visits deal a round at once.
                PreferenceUtil.putBoolean(PreferenceConsts.PREF_KEY_SHOW_GAME_COVER, false);
                mCoverView.setVisibility(View.GONE);
                startNewGame();
            }
        });
        mGiveupBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                giveUp();
            }
        });
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startNewGame();
            }
        });
        mShowoffBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Stats.doActionEvent("game_showoff_click");
                // Passes the last win's expression and time; mSolution is null if the current
                // round has not been won.
                startGameShareActivity(mSolution, mTimeStr);
            }
        });
    }

    /**
     * Starts a round with the given numbers, e.g. a game history record split by game_number_sep.
     */
    public void setGameContent(String[] parts) {
        List<Integer> list = new ArrayList<>();
        for (String part : parts) {
            // Blank or whitespace parts are skipped, so {"3"," 8 ","","8","3"} gives 3, 8, 8, 3. A
            // part that is not an integer throws NumberFormatException to the caller.
            if (!TextUtils.isEmpty(part.trim())) {
                list.add(Integer.parseInt(part.trim()));
            }
        }
        // Any count other than four leaves the current round untouched.
        if (list.size() != 4) {
            Log.d(TAG, "setGameContent: not 4 numbers " + Arrays.toString(parts));
            return;
        }
        int[] nums = new int[4];
        for (int i = 0; i < 4; i++) {
            nums[i] = list.get(i);
        }
        // The null check lets this run when the cover view is not bound.
        if (mCoverView != null) {
            mCoverView.setVisibility(View.GONE);
        }
        // The timer starts from zero. Unlike startNewGame, this does not clear the editor.
        startGame(nums, 0);
    }

    protected void startNewGame() {
        startGame(newPuzzle(), 0);
        // Clears the editor so the previous expression does not carry over into the new round.
        editorCallJSsetFormula("");
    }

    private void startGame(int[] nums, long elapsed) {
        // Holding the lock keeps a tick, endRound or onHiddenChanged from seeing a half-reset
        // round.
        synchronized (mGameTimer) {
            // Stops the old tick and banks its running span; the banked time is then replaced by
            // elapsed, so the old round's time is discarded.
            stopTicking();
            mNums = nums;
            mElapsedBefore = elapsed;
            // Ensures startTicking opens a fresh span for the new round.
            mRunningSince = -1;
            mGameOver = false;
            mSolution = null;
            String[] texts = new String[4];
            for (int i = 0; i < 4; i++) {
                texts[i] = String.valueOf(nums[i]);
            }
            mGameNumLayout.setNums(texts);
            mSuccessView.setVisibility(View.GONE);
            mGiveupBtn.setVisibility(View.VISIBLE);
            // A hidden page does not count; onHiddenChanged starts the timer when the page is
            // shown.
            if (!isHidden()) {
                startTicking();
            }
            // Shows the starting time at once, since the first tick comes only after one second.
            updateTimerTxt();
        }
        Log.d(TAG, "new game " + mGameNumLayout.getText());
    }

    private void startTicking() {
        // A span that is already running keeps its start.
        if (mRunningSince < 0) {
            mRunningSince = SystemClock.elapsedRealtime();
        }
        if (mTimerTask == null) {
            mTimerTask = new CustomRunnable(this);
            // The first tick comes after one second and then every second. At a fixed rate, late
            // ticks are caught up.
            mGameTimer.scheduleAtFixedRate(mTimerTask, 1000, 1000);
        }
    }

    /**
     * Called with mGameTimer held.
     */
    private void stopTicking() {
        // Banks the open span: started at 10000 and stopped at 14500, it adds 4500 ms.
        if (mRunningSince >= 0) {
            mElapsedBefore += SystemClock.elapsedRealtime() - mRunningSince;
            mRunningSince = -1;
        }
        if (mTimerTask != null) {
            mTimerTask.mRunning = false;
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    private long getSeconds() {
        long ms = mElapsedBefore;
        if (mRunningSince >= 0) {
            ms += SystemClock.elapsedRealtime() - mRunningSince;
        }
        // Integer division truncates, so 5999 ms shows as 5s.
        return ms / 1000;
    }

    void updateTimerTxt() {
        mTimerTxt.setText(getSeconds() + "s");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        synchronized (mGameTimer) {
            // Hiding pauses the timer; showing resumes it only for an unfinished round.
            if (hidden) {
                stopTicking();
            } else if (!mGameOver) {
                startTicking();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an unfinished round is saved, so a won or given-up round is not restored.
        if (mNums != null && !mGameOver) {
            outState.putIntArray(STATE_GAME_NUMS, mNums);
            synchronized (mGameTimer) {
                // Whole seconds are stored as milliseconds, so 7.8 s is saved as 7000 and the
                // fraction is lost.
                outState.putLong(STATE_GAME_TIME, getSeconds() * 1000);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the Timer thread and every task on it; the Timer cannot schedule again after
        // this.
        mGameTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void resumeDealer() {
        super.resumeDealer();
        // Result operations are blocked again on every resume.
        prohibitResOper(true);
    }

    @Override
    public void editorCallJSsetFormula(String formulaLatex) {
        super.editorCallJSsetFormula(formulaLatex);
        // The game page offers no copy or reuse of results.
        prohibitResOper(true);
    }

    @Override
    protected void onKeyboardEvent(String keyStr, boolean back2mainPage) {
        // Only the first keyboard page is used in the game.
        if (keyStr != null && keyStr.startsWith(getString(R.string.keyboard_book_prefix))) {
            return;
        }
        super.onKeyboardEvent(keyStr, back2mainPage);
    }

    @JavascriptInterface
    @Override
    public String getResult() {
        String res = super.getResult();
        try {
            // This flag is only a quick filter; endRound makes the final decision under the lock.
            if (!mGameOver && isResult24(res)) {
                // Compared with sortedNums(), so a win needs the same numbers, each used as often
                // as dealt. For 3, 8, 8, 3 the list must equal [3, 3, 8, 8].
                ArrayList<Integer> used = SymjaManager.getInstance().getNumInLastExpr(4);
                // The formula is read on this thread before posting, so the win records the
                // expression that produced the result.
                final String expr = SymjaManager.getInstance().getFormula();
                if (used != null && used.equals(sortedNums())) {
                    // Winning touches views, so it runs on the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            onGameWin(expr);
                        }
                    });
                }
            }
        } catch (Throwable e) {
            // Any failure in the check only prints; the result is still returned.
            e.printStackTrace();
        }
        return res;
    }

    /**
     * The exact part of an automatic result, e.g. "$$= 24", is 24.
     */
    static boolean isResult24(String res) {
        if (TextUtils.isEmpty(res)) {
            return false;
        }
        // "$$= 24" splits into "" and "= 24". The first part has no '=' and is skipped; the second
        // parses " 24" as 24.
        for (String part : res.split("\\$\\$")) {
            // Only the text after the last '=' counts, so in "a = b = 24" it is " 24".
            int p = part.lastIndexOf('=');
            if (p < 0) {
                continue;
            }
            try {
                // The tolerance accepts floating results such as 23.9999999999. A part that is not
                // a plain number, like a fraction in LaTeX, throws and is skipped.
                if (Math.abs(Double.parseDouble(part.substring(p + 1).trim()) - 24) < 1e-9) {
                    return true;
                }
            } catch (NumberFormatException ignore) {
            }
        }
        return false;
    }

    private ArrayList<Integer> sortedNums() {
        // A sorted copy, because mNums keeps display order.
        ArrayList<Integer> res = new ArrayList<>();
        for (int n : mNums) {
            res.add(n);
        }
        Collections.sort(res);
        return res;
    }

    /** Ends the round once: stops the timer and returns its seconds, or -1 when it had ended already. */
    private long endRound() {
        synchronized (mGameTimer) {
            // The flag, set under the lock, makes a second end of the same round, such as a win
            // posted twice or a give-up after a win, return -1.
            if (mGameOver) {
                return -1;
            }
            mGameOver = true;
            stopTicking();
            // Read after the stop, so the value is the frozen final time.
            return getSeconds();
        }
    }

    private void onGameWin(String expr) {
        long seconds = endRound();
        if (seconds < 0) {
            return;
        }
        // Shows the final frozen time instead of waiting for a tick.
        updateTimerTxt();
        mTimeStr = seconds + "s";
        mSolution = expr;
        // A 3-second win gives "24 toofast 3s"; a 12-second win gives "24 12s".
        String result = "24 " + (seconds < TOO_FAST_SECONDS ? TOO_FAST_KEY + " " : "") + mTimeStr;
        // Stored as a type-101 record with the expression and the numbers as shown.
        HistoryDbHelper.getInstance(getContext()).addRecord(expr, mGameNumLayout.getText(), 101, result);
        Stats.doActionEvent("game_win", mGameNumLayout.getText() + mTimeStr);

        mSuccessTimeTxt.setText(getString(R.string.game_success_time, mTimeStr));
        mSuccessView.setVisibility(View.VISIBLE);
        mGiveupBtn.setVisibility(View.GONE);
    }

    protected void giveUp() {
        long seconds = endRound();
        if (seconds < 0) {
            return;
        }
        String expr = "";
        try {
            // Stores what was typed; if reading fails, the expression stays "".
            expr = SymjaManager.getInstance().getFormula();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        HistoryDbHelper.getInstance(getContext()).addRecord(expr == null ? "" : expr,
                mGameNumLayout.getText(), 101, getString(R.string.game_fail_key) + " " + seconds + "s");
        Stats.doActionEvent("game_giveup", mGameNumLayout.getText());
        // A give-up goes straight to a new round with a cleared editor.
        startNewGame();
    }

    /**
     * Four numbers from 1 to 13 that can make 24.
     */
    int[] newPuzzle() {
        int[] nums = new int[4];
        do {
            for (int i = 0; i < 4; i++) {
                // Each number is drawn independently from 1 to 13 inclusive, so repeats such as 8,
                // 8 can occur. Sets are redrawn until one is solvable.
                nums[i] = mRandom.nextInt(13) + 1;
            }
        } while (!canMake24(nums));
        return nums;
    }

    static boolean canMake24(int[] nums) {
        // Doubles keep fractional steps, so 3, 3, 8, 8 works as 8/(3-8/3) = 24.
        double[] values = new double[nums.length];
        for (int i = 0; i < nums.length; i++) {
            values[i] = nums[i];
        }
        return solve(values);
    }

    /**
     * Replaces an ordered pair of values with one of their results and recurses on the shorter
     * array. Ordered pairs cover both a-b and b-a, and both a/b and b/a. Four values give at most
     * 12·4·6·4·2·4 = 9216 final checks.
     */
    private static boolean solve(double[] values) {
        int n = values.length;
        if (n == 1) {
            // The tolerance absorbs rounding from fractional steps.
            return Math.abs(values[0] - 24) < 1e-6;
        }
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                if (i == j) {
                    continue;
                }
                // The other values fill the first n-2 slots, and the last slot takes each combined
                // result in turn.
                double[] rest = new double[n - 1];
                int k = 0;
                for (int m = 0; m < n; m++) {
                    if (m != i && m != j) {
                        rest[k++] = values[m];
                    }
                }
                double a = values[i];
                double b = values[j];
                // A divisor near zero gives NaN, and NaN candidates are skipped.
                double[] candidates = {a + b, a - b, a * b, Math.abs(b) > 1e-9 ? a / b : Double.NaN};
                for (double c : candidates) {
                    if (Double.isNaN(c)) {
                        continue;
                    }
                    rest[n - 2] = c;
                    if (solve(rest)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
