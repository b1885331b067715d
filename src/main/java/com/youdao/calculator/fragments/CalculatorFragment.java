/*
 * Runs the calculator screen. It combines a JavaScript math editor in a WebView, a custom
 * keyboard, a row of method buttons, and a looping carousel of examples that shows while no
 * formula is entered. Keys reach the editor through editorCallJS. The editor calls back into the
 * @JavascriptInterface methods, which store the formula in the SymjaManager singleton and post
 * MSG_METHOD_PARSE to a background HandlerThread. That thread asks SymjaManager for applicable
 * methods under a timeout and hands the list to a main-thread handler, which rebuilds the buttons
 * or shows the examples. A tapped button runs a CalcAsyncTask that evaluates the method and opens
 * the graph or result screen.
 */
package com.youdao.calculator.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.youdao.calculator.R;
import com.youdao.calculator.activities.MainActivity;
import com.youdao.calculator.activities.calculator.CalculatorGraphActivity;
import com.youdao.calculator.activities.calculator.CalculatorResultActivity;
import com.youdao.calculator.annotation.ViewId;
import com.youdao.calculator.constant.BundleConsts;
import com.youdao.calculator.constant.Consts;
import com.youdao.calculator.constant.InjectConsts;
import com.youdao.calculator.constant.KeyboardConsts;
import com.youdao.calculator.history.HistoryDbHelper;
import com.youdao.calculator.listener.SymjaInitListener;
import com.youdao.calculator.symja.BaseMethod;
import com.youdao.calculator.symja.CalcMethod;
import com.youdao.calculator.symja.DInteMethod;
import com.youdao.calculator.symja.DrawMethod;
import com.youdao.calculator.symja.IntegrateMethod;
import com.youdao.calculator.symja.SettingParams;
import com.youdao.calculator.symja.Solve2Method;
import com.youdao.calculator.symja.SolveIneq2Method;
import com.youdao.calculator.symja.SolveIneqMethod;
import com.youdao.calculator.symja.SolveMethod;
import com.youdao.calculator.symja.SymjaManager;
import com.youdao.calculator.utils.ClipboardUtils;
import com.youdao.calculator.utils.DeviceUtils;
import com.youdao.calculator.utils.IntentManager;
import com.youdao.calculator.utils.Stats;
import com.youdao.calculator.view.AutoLineLayout;
import com.youdao.calculator.view.CustomWebView;
import com.youdao.calculator.view.KeyboardLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class CalculatorFragment extends BaseFragment {
    static final boolean needSaveBmp = false;
    /**
     * Must equal the item count of the bar_calculator menu, of menuLayouts and of mMenuItems;
     * onCreateOptionsMenu throws a RuntimeException on any mismatch.
     */
    static final int menuSize = 3;

    /**
     * Pool sizing follows the core count, e.g. 4 cores give 5 core threads and at most 9, and
     * threads above the core size are dropped after 1 idle second.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;
    // stack size of the threads running numeric integration
    private static int MY_STACK_SIZE = 40000;
    /**
     * Builds the threads for MY_CUSTOM_THREAD_POOL_EXECUTOR: each gets a fresh ThreadGroup, a
     * numbered name ("NIAsyncTask #1", "#2", ...) from the atomic counter, and the requested stack
     * size, which the VM may treat only as a hint.
     */
    private static ThreadFactory myFactory = new ThreadFactory() {
        private AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            ThreadGroup threadGroup = new ThreadGroup("threadGroup");
            return new Thread(threadGroup, r, "NIAsyncTask #" + mCount.getAndIncrement(), MY_STACK_SIZE);
        }
    };

    /**
     * Bounded to 128 waiting tasks; when it is full and all MAXIMUM_POOL_SIZE threads are busy,
     * ThreadPoolExecutor's default policy throws RejectedExecutionException, which
     * MethodClickListener catches before falling back to the shared AsyncTask pool.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);
    /**
     * Runs integration methods so their evaluation happens on threads created by myFactory rather
     * than on the default AsyncTask threads.
     */
    public static Executor MY_CUSTOM_THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, myFactory);
    /**
     * Sentinel returned by doInBackground after a StackOverflowError; onPostExecute compares the
     * result with it to show the integration-specific error.
     */
    private static final String NINTEGRATE_ERROR = "NINTEGRATE_ERROR";
    /**
     * Bundle key under which onSaveInstanceState stores the editor LaTeX; initView reads it back
     * and passes it on to SymjaInitListener.
     */
    private static final String STATE_FORMULA = "saved_formula";
    @ViewId(R.id.frag_calculator)
    private View mWholeView;
    @ViewId(R.id.ll_top_area)
    private View mTopAreaView;
    @ViewId(R.id.math_keyboard)
    private KeyboardLayout mKeyboardLayout;
    @ViewId(R.id.calculator_editor_webview)
    private CustomWebView mWebView;
    @ViewId(R.id.calculator_ops)
    private AutoLineLayout mMethodViewContainer;

    @ViewId(R.id.view_empty_container)
    private ViewGroup mEmptyTipContainer;
    @ViewId(R.id.view_empty)
    private ViewPager mEmptyTipPager;
    @ViewId(R.id.tv_example)
    private View mEmptyTipClickable;


    /**
     * Set false when getResult times out; MethodHandler then passes true to getMethods.
     * mAutoResInited goes false after getAutoResult throws IllegalStateException, and the next
     * parse asks the editor to refresh and resets both flags to true.
     */
    private boolean mAutoResFinished = true;
    private boolean mAutoResInited = true;

    private MainThreadHandler mMainHandler;
    private MethodHandler mMethodHandler;
    /**
     * MSG_METHOD_PARSE is handled by MethodHandler on the parse thread; success, show-middle and
     * clear-middle are handled by MainThreadHandler on the main thread.
     */
    private static final int MSG_METHOD_PARSE = 1;
    private static final int MSG_METHOD_PARSE_SUCCESS = 2;
    private static final int MSG_SHOW_MIDDLE_AREA = 3;
    private static final int MSG_ClEAR_MIDDLE_AREA = 4;
    private static final int MSG_CAPTURE_FORMULA = 5;
    private static final int MSG_CAPTURE_FORMULA_AND_CLEAR = 6;
    private static final String METHOD_PARSE_THREAD_NAME = "methodParseThread";
    /**
     * Pending history record (plain formula and LaTeX). onStop flushes it, and setFormula flushes
     * it when the editor becomes empty; saveToSaveRecord(null, null) clears it.
     */
    private String mToSaveRecord = null;
    private String mToSaveLatex = null;
    /**
     * Holds a formula that arrived while SymjaManager.getInstance() was throwing; MethodHandler
     * hands it to SymjaManager once both current and last formula are empty, then clears it.
     */
    private String mTmpFormula = null;
    private String mTmpLatex = null;

    /**
     * True after a backspace key. While true, new formulas do not replace the pending record, so
     * history keeps the formula as it was before deleting began.
     */
    private boolean mStatInBackspace = false;

    protected HistoryFragment mHistoryFragment = null;
    /**
     * Sized to examples plus two: pages 1..n show the examples, and pages 0 and n+1 are copies of
     * the last and first so the carousel can wrap.
     */
    private ImageView [] mEmptyTipImgs = null;
    /**
     * Example formulas in LaTeX; mExample[i] pairs with emptyTipIds[i] and appears on pager page
     * i+1, so both arrays must keep the same length and order.
     */
    private String [] mExample = {
            "x^3",
            "\\frac{5}{12}-\\frac{1}{8}",
            "\\int_{0}^{1}{x}d{x}",
            "x^2+2x",
            "30x+15y=675\\newline42x+20y=940",
            "x^2+2x+1=0",
            "x^4-1",
            "(1+x^2)(1+x^4)",
            "x"
    };
    private int [] emptyTipIds = {
            R.drawable.ic_emptytip_0,
            R.drawable.ic_emptytip_1,
            R.drawable.ic_emptytip_2,
            R.drawable.ic_emptytip_3,
            R.drawable.ic_emptytip_4,
            R.drawable.ic_emptytip_5,
            R.drawable.ic_emptytip_6,
            R.drawable.ic_emptytip_7,
            R.drawable.ic_emptytip_8
    };
    private Random randObj = new Random (System.currentTimeMillis());
    /**
     * Returns an example index in 0..length-1, e.g. 0..8 for the nine tips; the pager page is this
     * value plus one.
     */
    private int randTipId(){
        return randObj.nextInt(emptyTipIds.length);
    }
    private int mCurEmptyTipIdx = -1;

    /**
     * mLastJsCallbackTime marks the newest call from the editor into this fragment, and
     * mLastCallJsTime the newest call sent to the editor. Both are -1 until initView sets them to
     * the current time, and they drive the key throttle and the re-parse check in showEmptyTip.
     */
    protected long mLastJsCallbackTime = -1;
    protected long mLastCallJsTime = -1;
    /**
     * Returns false here; when true, history writes are skipped, the examples stay hidden, and a
     * timed-out getResult retries itself instead of queuing a parse.
     */
    public boolean isInGame(){return false;}
    /**
     * mMethodParseSuccTime is set when buttons are rebuilt, and mRemoveMethodViewTime when they
     * are cleared; showEmptyTip compares them with the JS timestamps.
     */
    private long mMethodParseSuccTime = -1;
    private long mRemoveMethodViewTime = -1;


    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;

    @Override
    public void onStop() {
        // Flushes the pending formula into history before stopping, tagged 1 (onSetResult uses 0
        // and getResult uses 5).
        HistoryDbHelper helper = HistoryDbHelper.getInstance(getContext());
        if (!isInGame() && !TextUtils.isEmpty(mToSaveRecord)) {
            helper.addRecord(mToSaveRecord, mToSaveLatex, 1, getFormulaPicture());
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Ends the parse thread started in initControls.
        if (mMethodHandler != null) mMethodHandler.getLooper().quit();
        super.onDestroy();
    }

    /**
     * Sends the flag to the editor as the string "true" or "false" through prohibitResOper.
     */
    protected void prohibitResOper(boolean stat){
        editorCallJS("prohibitResOper", (stat ? "true" : "false"));
        Log.d("calc", "prohibitResOper : " + stat);
    }
    /**
     * Builds a looping example carousel. Each real page loads its formula into the editor on tap,
     * and onPageSelected jumps without animation from a copy page to the matching real one. For
     * example, with 9 examples, swiping back from page 1 lands on page 0, which is replaced by
     * page 9.
     */
    private void initEmptyTip(){
        final ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mEmptyTipImgs = new ImageView[mExample.length + 2];
        // Page i shows emptyTipIds[i-1] and, when tapped, loads mExample[i-1]; index is captured
        // as a final copy for the listener.
        for (int i = mExample.length; i > 0 ; i--) {
            mEmptyTipImgs [i] = new ImageView(getContext());
            mEmptyTipImgs [i].setImageResource(emptyTipIds[i - 1]);
            mEmptyTipImgs [i].setScaleType(scaleType);
            final int index = i - 1;
                mEmptyTipImgs[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("emptytip", "mCurEmptyTipIdx = " + index);

                        // Errors from the editor call are printed, not thrown, so a tap before the
                        // editor is ready does nothing.
                        try {
                            String formula = mExample[index];
                            editorCallJSsetFormula(formula);
                        } catch (Throwable ee) {
                            ee.printStackTrace();
                        }
                    }
                });
        }
        // The two wrap pages reuse the first and last images but have no click listener.
        mEmptyTipImgs [0] = new ImageView(getContext());
        mEmptyTipImgs [mExample.length + 1] = new ImageView(getContext());
        mEmptyTipImgs [0].setImageResource(emptyTipIds[mExample.length - 1]);
        mEmptyTipImgs [mExample.length + 1].setImageResource(emptyTipIds[0]);

        mEmptyTipImgs [0].setScaleType(scaleType);
        mEmptyTipImgs [mExample.length + 1].setScaleType(scaleType);

        mEmptyTipPager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The page view itself serves as the key object, so isViewFromObject only needs an
                // equality check.
                View view= mEmptyTipImgs [position];
                container.addView(view, layoutParam);
                return view;
            }
            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewGroup) container).removeView((View) object);
            }
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view.equals(object);
            }
            @Override
            public int getCount() {
                return mExample.length + 2;
            }
        });
        mEmptyTipPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state){}
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
            public void onPageSelected(int index){
                // Page 0 (copy of the last example) jumps to page n, and page n+1 (copy of the
                // first) jumps to page 1.
                if (index < 1) {
                    mEmptyTipPager.setCurrentItem(mExample.length, false);
                } else if (index > mExample.length) {
                    mEmptyTipPager.setCurrentItem(1, false);
                }
            }
        });
        // Starts on a random example; page is index plus one because page 0 is a wrap copy.
        mCurEmptyTipIdx = randTipId();
        mEmptyTipPager.setCurrentItem(mCurEmptyTipIdx + 1, false);
        // The "example" label opens the tutorial item; this cast requires the host to be
        // MainActivity.
        mEmptyTipClickable.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity)getActivity()).onNavItemSelected(R.id.nav_tutorial);
            }
        });
    }

    /**
     * If SymjaManager already holds a formula, a parse is queued instead of showing the examples;
     * a failure there, such as the manager not being ready, falls through to showing them. The
     * examples stay hidden in game mode or when the example setting is off. initControls calls
     * this before mMethodHandler exists, so the later null check skips the re-parse there.
     */
    private void showEmptyTip() {
        try {
            String symjaFormula = SymjaManager.getInstance().getFormula();
            if (!TextUtils.isEmpty(symjaFormula)) {
                mMethodHandler.sendEmptyMessage(MSG_METHOD_PARSE);
                return;
            }
        }catch (Throwable ee){}

        if (isInGame() || !SettingParams.getExampleVisibility())
            mEmptyTipContainer.setVisibility(View.GONE);
        else {
            mEmptyTipContainer.setVisibility(View.VISIBLE);
        }
        // Queues a delayed re-parse when the last successful parse came more than TooLongTime
        // after the newest of the last JS call, the last JS callback and the last button removal.
        if (mMethodHandler != null &&
                mMethodParseSuccTime - Math.max(Math.max(mLastCallJsTime, mLastJsCallbackTime),
                mRemoveMethodViewTime) > getResources().getInteger(R.integer.TooLongTime)) {
            mMethodHandler.sendEmptyMessageDelayed(MSG_METHOD_PARSE, getResources().getInteger(R.integer.ResendMsgDelay));
            Log.d("method", "send delaye MSG_METHOD_PARSE in emptyTip");
        }
    }

    /**
     * Hides the examples and already moves the pager to a fresh random example for the next time
     * they appear; errors are printed.
     */
    private void hideEmptyTip() {
        try {
            if (!isInGame()) {
                mEmptyTipContainer.setVisibility(View.GONE);
                mCurEmptyTipIdx = randTipId();
                mEmptyTipPager.setCurrentItem(mCurEmptyTipIdx + 1, false);
            }
        }catch (Throwable ee){
            ee.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_calculator;
    }

    @Override
    protected void readIntent() {}

    /**
     * Gives the keyboard half the window height, e.g. 960 px on a 1920 px screen. Layout errors
     * are printed and the throttle settings below are still loaded.
     */
    protected void initKeyboard() {
        try{
            mKeyboardLayout.setKeyboardFragment(this);

            ViewGroup.LayoutParams layout = mKeyboardLayout.getLayoutParams();
            DeviceUtils.getWindowWidth(getContext());
            int height = DeviceUtils.getWindowHeight(null);

            layout.height = height / 2;
            mKeyboardLayout.setLayoutParams(layout);
        }catch (Throwable e){
            e.printStackTrace();
        }


        // Keys in this set go through the fast-input throttle in onKeyboardEvent; the limits below
        // replace the field defaults with resource values.
        mLongKeySymbolSet.add("frac");
        mLongKeySymbolSet.add("(");
        mLongKeySymbolSet.add(")");
        mLongKeyInputTimeGap = getResources().getInteger(
                R.integer.TooFastInputTime);
        mLongKeyToastTimeGap = getResources().getInteger(
                R.integer.LongKeyToastTimeGap);
        mLongKeyInputMaxCnt = getResources().getInteger(
                R.integer.TooFastInputMaxCnt);
        mLongKeyInputNoResponseTimes = getResources().getInteger(
                R.integer.TooFastInputNoResponseTimes);
        mNormalKeyInputNoResponseTimes = getResources().getInteger(
                R.integer.TooFastInputNoResponseDivier);


    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        initEmptyTip();
        showEmptyTip();

        try{
            Log.d("debug", "206 formula = " + SymjaManager.getInstance().getFormula());
        }catch (Throwable e){
            e.printStackTrace();
        }

        // Background-priority thread that handles parse requests one at a time; onDestroy quits
        // its looper.
        HandlerThread thread = new HandlerThread(METHOD_PARSE_THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mMethodHandler = new MethodHandler(thread.getLooper());
        mMainHandler = new MainThreadHandler(this);

        initKeyboard();

        initView(savedInstanceState);

        try{
            Log.d("debug", "219 formula = " + SymjaManager.getInstance().getFormula());
        }catch (Throwable e){
            e.printStackTrace();
        }

        Stats.doPageEvent("HomePage");
    }

    @Override
    protected void setListeners() {
        // Keys go to onKeyboardEvent, and keyboard pages 0 and 1 are reported as left and right
        // slides; other pages are not reported.
        mKeyboardLayout.setOnKeyBoardListener(new KeyboardLayout.OnKeyBoardListener() {
            public void onKey(String key, boolean backToFirstPage) {
                CalculatorFragment.this.onKeyboardEvent(key, backToFirstPage);
            }
            public void onKeyboardPageSelected(int position) {
                switch (position) {
                    case 0:
                        Stats.doKeyboardEvent("slide_left");
                        break;
                    case 1:
                        Stats.doKeyboardEvent("slide_right");
                        break;
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.bar_calculator, menu);
        super.onCreateOptionsMenu(menu, inflater);
        if (menu.size() != menuSize) {
            throw new RuntimeException("bar_calculator size error");
        }
        int [] menuLayouts = {
                R.layout.actionbar_history_icon_layout,
                R.layout.actionbar_undo_icon_layout,
                R.layout.actionbar_redo_icon_layout
        };
        if (menuLayouts.length != menuSize || menuSize != mMenuItems.length) {
            throw new RuntimeException("menuLayouts size error");
        }
        for (int i = 0; i < menuSize; ++i) {
            MenuItem item = menu.getItem(i);
            item.setActionView(menuLayouts[i]);
            // Final copy of the position so the click listener maps to mMenuItems[id] later.
            final int id = i;

            View menuItemView = item.getActionView();
            if (menuItemView == null) {
                Log.d("calc", "menu img still = null in onCreateOptionsMenu");
            }
            else {
                Log.d("calc", "menu img = " + menuItemView);
                menuItemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CalculatorFragment.this.optionsItemClick(id);
                    }
                });
            }
        }
    }
    /**
     * Maps menu position to menu id, in the same order as the bar_calculator items.
     */
    private int [] mMenuItems = {
                R.id.action_history,
                R.id.action_undo,
                R.id.action_redo
    };
    private void optionsItemClick(int id){
        optionsItemClickById(mMenuItems[id]);
    }

    /**
     * History opens through MainActivity.onNavItemSelected and, if a HistoryFragment comes back,
     * passes it the game flag. Undo and redo are forwarded as keyboard keys; other ids are
     * ignored.
     */
    protected void optionsItemClickById(int id)
    {
        switch (id) {
            case R.id.action_history: {
                MainActivity act = (MainActivity)getActivity();
                mHistoryFragment = (HistoryFragment) act.onNavItemSelected(R.id.nav_history, isInGame());
                if (null != mHistoryFragment)
                    mHistoryFragment.setInGame(isInGame());
                break;
            }
            case R.id.action_undo:
                onKeyboardEvent(getString(R.string.keyboard_undo), false);
                break;
            case R.id.action_redo:
                onKeyboardEvent(getString(R.string.keyboard_redo), false);
                break;
        }
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        View menuView= null;
        final int itemId = item.getItemId();
        optionsItemClickById(itemId);
        try {
            item.setActionView(itemId == R.id.action_history ? R.layout.actionbar_history_icon_layout
                    : itemId == R.id.action_undo ? R.layout.actionbar_undo_icon_layout : R.layout.actionbar_redo_icon_layout);
            menuView = item.getActionView();
        }catch (Throwable ee)
        {
            ee.printStackTrace();
        }
        if (menuView == null) {
            Log.d("calc", "menu img still = null");
        }
        else {
            Log.d("calc", "menu img = " + menuView);
            menuView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CalculatorFragment.this.optionsItemClickById(itemId);
                }
            });
            menuView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    Log.d("calc", "menu item touched" + event);
                    return false;
                }
            });

            menuView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    Log.d("calc", "menu item long clicked");
                    return false;
                }
            });
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeDealer();
    }
    /**
     * Replaces the pending history record; passing null for both clears it.
     */
    protected void saveToSaveRecord(String formula, String latex)
    {
        mToSaveRecord = formula;
        mToSaveLatex = latex;
    }
    /**
     * Applies the font setting, asks the editor to recompute its result, and, when no formula is
     * entered outside game mode, restores the examples according to the setting. Any error is
     * printed.
     */
    protected void resumeDealer()
    {
        try {
            setWebViewFontSize();
            editorCallJS("refreshResult");
            if (!isInGame() && TextUtils.isEmpty(SymjaManager.getInstance().getFormula())) {
                mEmptyTipContainer.setVisibility(SettingParams.getExampleVisibility() ? View.VISIBLE : View.GONE);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            resumeDealer();
            Stats.doPageEvent("HomePage");
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            outState.putString(STATE_FORMULA, SymjaManager.getInstance().getFormulaLaTex());
        }catch (Throwable e)
        {
            e.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // From the result screen, back_cmd CLEAR clears the editor, NEW loads back_formula, and the
        // default RESUME does nothing.
        if (requestCode == CalculatorResultActivity.REQUEST_CODE) {
            // With RESULT_OK, data is assumed to be non-null.
            if (resultCode == Activity.RESULT_OK) {
                int out = data.getIntExtra(CalculatorResultActivity.BUNDLE_BACK_CMD, CalculatorResultActivity.RESUME);
                switch (out) {
                    case CalculatorResultActivity.CLEAR:
                        editorCallJS("handleClick", getString(R.string.keyboard_clear));
                        break;
                    case CalculatorResultActivity.NEW:
                        String choosedItem = data.getStringExtra(CalculatorResultActivity.BUNDLE_BACK_FORMULA);
                        editorCallJSsetFormula(choosedItem);
                        break;
                }
            }
        }
    }

    @JavascriptInterface
    public void notifyEdit() {
        mLastJsCallbackTime = System.currentTimeMillis();
        Log.d("calc", "JavascriptInterface notifyEdit");
        mMainHandler.sendEmptyMessage(MSG_ClEAR_MIDDLE_AREA);
    }

    @JavascriptInterface
    public void scrollByPercentFinish() {
        mLastJsCallbackTime = System.currentTimeMillis();
        Log.d("calc", "JavascriptInterface scroll done, mStatInBackspace = " + mStatInBackspace);

        if (!mStatInBackspace) {
        }
    }

    /**
     * Redraws the WebView on the UI thread and, unless backspacing, posts
     * MSG_CAPTURE_FORMULA_AND_CLEAR to mMainHandler; postInvalidate also schedules a redraw from
     * the calling thread.
     */
    public void scrollJsFinish(){
        Log.d("calc", "js callback Interface scroll done, mStatInBackspace = " + mStatInBackspace);
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mWebView.invalidate();
                if (!mStatInBackspace) {
                    mMainHandler.sendEmptyMessage(MSG_CAPTURE_FORMULA_AND_CLEAR);
                }
            }
        });
        mWebView.postInvalidate();
    }

    @JavascriptInterface
    public void copyToClipboard(String formula) {
        mLastJsCallbackTime = System.currentTimeMillis();
        ClipboardUtils.copy(getActivity(), formula);
        showMessage(R.string.result_clipboard);
        Stats.doActionEvent("result_copy_click", formula);
    }

    @JavascriptInterface
    public void onSetResult(String formula) {
        Log.d("calc", "onSetResult " + formula);
        mLastJsCallbackTime = System.currentTimeMillis();
        Stats.doActionEvent("result_reuse_click", formula);
        try{
            if (!isInGame()) {
                HistoryDbHelper.getInstance(getContext()).addRecord(
                        SymjaManager.getInstance().getFormula(),
                        SymjaManager.getInstance().getFormulaLaTex(), 0, getFormulaPicture());
            }
        }catch (Throwable e)
        {
            e.printStackTrace();
        }
    }


    @JavascriptInterface
    public void copyNumericResult(final String result, final String formula){
        Log.d("calc", "copyNumericResult " + result);
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    TextView clipTv = (TextView) mKeyboardLayout.findViewById(R.id.tv_keyclipboard);
                    clipTv.setText(result);
                    clipTv.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            setCopyResult(formula);
                        }
                    });
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Calls window.__Editor.setCopyResult directly, so it must run on the UI thread, as the click
     * listener above does.
     */
    public void setCopyResult(String formula){
        mWebView.callJavaScript("window.__Editor.setCopyResult", formula);
    }
    @JavascriptInterface
    public void setFormula(final String formulaLatex, final String lastformulaLatex) {
        mLastJsCallbackTime = System.currentTimeMillis();
        // Makes adjacent brackets an explicit product, e.g. "(x+1)(x-1)" becomes "(x+1)*(x-1)".
        String tmpFormula = formulaLatex.replace(")(", ")*(");
        try {
            Log.d("debug", "JavascriptInterface formula = " + tmpFormula + "; symja.formula = " + SymjaManager.getInstance().getFormula());
        }catch (Throwable e) {
            // Only reached when SymjaManager.getInstance() throws; the formula is kept for
            // MethodHandler to apply later.
            mTmpFormula = tmpFormula;
            mTmpLatex = lastformulaLatex;
            e.printStackTrace();
        }
        try {
            if (TextUtils.isEmpty(tmpFormula) && !isInGame()
                    && !TextUtils.isEmpty(mToSaveRecord)) {
                HistoryDbHelper.getInstance(getContext()).addRecord(
                        mToSaveRecord,
                        mToSaveLatex, 0, getFormulaPicture());
                saveToSaveRecord(null, null);
            }
            SymjaManager.getInstance().setFormula(tmpFormula, lastformulaLatex);

            try {
                if (!TextUtils.isEmpty(tmpFormula)) {
                    if (!mStatInBackspace)
                        saveToSaveRecord(tmpFormula, lastformulaLatex);
                }
                Log.d("debug", "JavascriptInterface formula = " + tmpFormula +
                        "; set symja.formula = " + SymjaManager.getInstance().getFormula());
            }catch (Throwable e) {
                e.printStackTrace();
            }

            mAutoResFinished = true;
            Log.d("debug", "mAutoResFinished = true");
            mMethodHandler.sendEmptyMessage(MSG_METHOD_PARSE);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            if (mMethodHandler != null) {
                mMethodHandler.sendEmptyMessageDelayed(MSG_METHOD_PARSE, getResources().getInteger(R.integer.ResendMsgDelay));
                Log.d("method", "delaySend MSG_METHOD_PARSE in JavascriptInterface formula = " + tmpFormula);
            }
        }
    }

    @JavascriptInterface
    public void onResize(int height) {
        mLastJsCallbackTime = System.currentTimeMillis();
        Log.d("mathqillCall", "onResize calling: height = " + height);
    }
    /**
     * Renders the editor into a bitmap mWebViewRealHeight pixels high (130 by default). With
     * usecapturePicture, the captured Picture is drawn into a bitmap of its own width and twice
     * that height; otherwise the CustomWebView draws into a bitmap of the view's width. Returns
     * null if any step throws, e.g. createBitmap with a width of 0.
     */
    private Bitmap captureWebView()
    {
        Bitmap bmp = null;
        int height = mWebViewRealHeight;
        try {
            if (this.usecapturePicture) {
                mWebView.invalidate();
                Picture shot = mWebView.capturePicture();

                int width = shot.getWidth();
                bmp = Bitmap.createBitmap(width, height * 2,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                shot.draw(canvas);
            } else {
                int width = mWebView.getWidth();
                bmp = Bitmap.createBitmap(width, height,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                mWebView.capture(canvas);
            }
            Log.d("capture", "usecapturePicture = " + usecapturePicture
                    + ", tosave=" + mToSaveRecord);
        }catch(Throwable throwable){
            throwable.printStackTrace();
        }
        return bmp;
    }
    /**
     * Returns null here, so the history records written in this class get no picture.
     */
    protected String getFormulaPicture()
    {
        return null;
    }
    @JavascriptInterface
    public String getResult() {
        Log.d("calc", "getResult ");
        mLastJsCallbackTime = System.currentTimeMillis();
        FutureTask<String> task = new FutureTask<>(new Callable<String>() {
            public String call() {
                String res = "";
                try {
                    res = SymjaManager.getInstance().getAutoResult();
                    Log.d("calc", "getAutoResult returned res = " + res);
                    mAutoResFinished = true;
                }catch (IllegalStateException illegalState) {
                    try {
                        Log.d("calc", "IllegalStateException when getAutoResult, will retry");
                        mAutoResInited = false;
                        mAutoResFinished = true;
                    }catch (Throwable tr){
                        tr.printStackTrace();
                    }
                } catch (Throwable ee){
                    // Any other failure clears the saved last formula and still counts the attempt
                    // as finished.
                    try {
                        SettingParams.setLastFormula("");
                        mAutoResFinished = true;
                        ee.printStackTrace();
                    }catch (Throwable eee){
                        eee.printStackTrace();
                    }
                }
                return res;
            }
        });
        Thread thread = new Thread(task);
        String res = "";
        try {
            thread.start();
            res = task.get(Consts.AUTO_RESULT_TIMEOUT, TimeUnit.MILLISECONDS);
            Log.d("calc", "getResult res = " + res);
            if (res != null && !isInGame()
                    && !res.isEmpty() && !res.equals("$$")) {
                HistoryDbHelper.getInstance(getContext()).addRecord(
                        SymjaManager.getInstance().getFormula(),
                        SymjaManager.getInstance().getFormulaLaTex(), 5,
                        res.replace("$$", ""));
            }
            SettingParams.setLastFormula();
        } catch (TimeoutException e) {
            mAutoResFinished = false;
            SettingParams.setLastFormula("");
            if (isInGame()) {
                getResult();
            } else
                mMethodHandler.sendEmptyMessage(MSG_METHOD_PARSE);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            thread.interrupt();
        }
        return res;
    }

    /**
     * Logs the JS timing fields and returns false.
     */
    private boolean waitedTooLong(){
        boolean res = false;
        Log.d("calc", "waitedTooLong should return " + res +
                " : mLastCallJsTime = " + mLastCallJsTime +
                ", mLastJsCallbackTime = " + mLastJsCallbackTime +
                ", System.currentTimeMillis() = " + System.currentTimeMillis());
        return res;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView(Bundle savedInstanceState) {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(this, InjectConsts.CALC_INJECTOR);
        mWebView.loadUrl("file:///android_asset/edit/Mathbot Editor.html");
        mWebView.setDrawingCacheEnabled(true);
        // The WebView is fully transparent: its colour is transparent, and its background, created
        // empty when absent, has alpha 0.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        Drawable bk = mWebView.getBackground();
        if (bk == null) {
            Log.d("calc", "new WebView.background");
            bk = new Drawable() {
                @Override
                public void draw(Canvas canvas) {

                }

                @Override
                public void setAlpha(int alpha) {

                }

                @Override
                public void setColorFilter(ColorFilter colorFilter) {

                }

                @Override
                public int getOpacity() {
                    return 0;
                }
            };
            mWebView.setBackground(bk);
        }
        if (bk != null)
            bk.setAlpha(0);

        String formula = null;
        if (savedInstanceState != null)
            formula = savedInstanceState.getString(STATE_FORMULA, "");
        SymjaInitListener.setCalculateInited(formula, this);

        // Both JS timestamps start at the same moment, so the throttle in onKeyboardEvent begins
        // with no apparent missing response.
        mLastCallJsTime = mLastJsCallbackTime = System.currentTimeMillis();

        HistoryDbHelper.getInstance(getContext()).openDB();
    }

    /**
     * Creates the history fragment once, adds it to content_frame under the nav_history id as its
     * tag, and leaves it hidden while keeping this fragment shown. If a fragment with that tag
     * already exists, nothing is added and mHistoryFragment stays unset.
     */
    protected void initHistoryFragment()
    {
        if (mHistoryFragment == null) {
            try {
                MainActivity act = (MainActivity)getActivity();
                FragmentManager fragmentManager = act.getSupportFragmentManager();
                HistoryFragment targetFragment = (HistoryFragment) fragmentManager.findFragmentByTag(String.valueOf(R.id.nav_history));
                if (targetFragment == null) {
                    targetFragment = (HistoryFragment) Fragment.instantiate(act, "com.youdao.calculator.fragments.HistoryFragment");
                    targetFragment.shouldnotShowLoading();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(R.id.content_frame, targetFragment, String.valueOf(R.id.nav_history));
                    // show followed by hide in the same transaction leaves the history fragment
                    // added but hidden.
                    transaction.show(targetFragment);
                    transaction.hide(targetFragment);
                    transaction.show(this);
                    transaction.commit();
                    onDismissLoadingDialog();
                    mHistoryFragment = targetFragment;
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Installs a WebViewClient whose onPageFinished fills the editor once the page is loaded. A
     * saved formula is loaded into the editor after the last formula setting is cleared. Without
     * one, any LaTeX SymjaManager already holds is restored. In both cases, a parse is queued, the
     * bottom spacing is set and the history fragment is created; the keyboard is enabled at once.
     */
    public void onSymjaWebviewComplete(String savedFormula) {
        if (savedFormula != null) {
		    final String formula = savedFormula;
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    Stats.doActionEvent("loadformula", formula);
                    Log.d("load formula", formula);
                    SettingParams.setLastFormula("");
                    editorCallJSsetFormula(formula);
                    if (mMethodHandler != null) {
                        mMethodHandler.sendEmptyMessage(MSG_METHOD_PARSE);
                    }
                    setWebViewBottomHeight();

                    initHistoryFragment();
                }

        });

        } else {
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        Log.d("calculate", "onPageFinished 1");
                        setWebViewBottomHeight();
                        try {
                            String formula = SymjaManager.getInstance().getFormulaLaTex();
                            if (!TextUtils.isEmpty(formula))
                                editorCallJSsetFormula(formula);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        if (mMethodHandler != null) {
                            mMethodHandler.sendEmptyMessage(MSG_METHOD_PARSE);
                        }
                        initHistoryFragment();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

            });
        }
        mKeyboardLayout.setEnabled(true);
    }
    /**
     * Holds the spacing value once it has been sent to the editor, making setWebViewBottomHeight
     * send it at most once; it is reset to null on failure so a later call retries.
     */
    private String mWebViewBottomHeightSetted = null;
    private void setWebViewBottomHeight()
    {
        if (mWebViewBottomHeightSetted == null) {
            try {
                mWebViewBottomHeightSetted = getResources().getString(R.string.space_adjust);
                editorCallJS("setBottomHeight", mWebViewBottomHeightSetted);
            } catch (Throwable e) {
                mWebViewBottomHeightSetted = null;
            }
        }
    }

    final boolean showLoading = false;
    /**
     * onKeyboardEvent creates the history fragment on an empty key only while this is true; it
     * starts false.
     */
    boolean mTmp = false;
    /**
     * Handles parse requests on the background HandlerThread, one message at a time, so a long
     * getMethods call delays the queued requests behind it.
     */
    private class MethodHandler extends Handler {
        public MethodHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_METHOD_PARSE:
                    SymjaManager symja;
                    try {
                        symja = SymjaManager.getInstance();
                        Log.d("method", "got SymjaManager.getInstance() = " + symja +
                                ", symja.getFormula()=" + symja.getFormula() +
                                " , symja.getLastFormula() = " + symja.getLastFormula());
                    } catch (Throwable e) {
                        e.printStackTrace();
                        mMethodHandler.sendEmptyMessageDelayed(MSG_METHOD_PARSE, getResources().getInteger(R.integer.ResendMsgDelay));
                        Log.d("method", "resend MSG_METHOD_PARSE, mAutoResFinished = " + mAutoResFinished);
                        break;
                    }
                    // With no current and no last formula, a formula kept by setFormula is
                    // applied; otherwise the main thread is told to clear the buttons and show the
                    // examples.
                    if (TextUtils.isEmpty(symja.getFormula())
                            && symja.getLastFormula().isEmpty()) {
                        if (mTmpFormula != null) {
                            symja.setFormula(mTmpFormula, mTmpLatex);
                            mTmpFormula = mTmpLatex = null;
                            Log.d("calc", "symja.setFormula(mTmpFormula=" + mTmpFormula + ", mTmpLatex=" + mTmpLatex + ")");
                        }else
                            mMainHandler.sendEmptyMessage(MSG_SHOW_MIDDLE_AREA);
                    }
                    if (TextUtils.isEmpty(symja.getFormula())) {
                        break;
                    }
                    // Runs on its own thread so the wait below can time out. If the auto result
                    // was reset, the editor is asked to refresh and both flags are set true again.
                    // getMethods gets true while the auto result has not finished.
                    FutureTask<List<BaseMethod>> task = new FutureTask<>(new Callable<List<BaseMethod>>() {
                        public List<BaseMethod> call() throws Exception {
                            if (!mAutoResInited) {
                                Log.d("calc", "symja.setFormula again, so can auto getResult again");
                                editorCallJS("refreshResult");
                                mAutoResInited = mAutoResFinished = true;
                            } else if (!mAutoResFinished) {
                            }
                            List<BaseMethod> res = SymjaManager.getInstance().getMethods(!mAutoResFinished);
                            Log.d("calc", "getMethods return size " + res.size());
                            return res;
                        }
                    });
                    Thread thread = new Thread(task);
                    List<BaseMethod> methods = null;
                    try {
                        thread.start();
                        // Waits at most AUTO_METHOD_PARSE_TIMEOUT ms. A timeout queues an
                        // immediate retry, and other failures a delayed one. The worker is always
                        // interrupted afterwards.
                        methods = task.get(Consts.AUTO_METHOD_PARSE_TIMEOUT, TimeUnit.MILLISECONDS);
                        Log.d("calc", "getMethods task return size " + methods.size());
                    }  catch (TimeoutException e) {
                        e.printStackTrace();
                        mMethodHandler.sendEmptyMessage(MSG_METHOD_PARSE);
                    }catch (Exception e) {
                        e.printStackTrace();
                        mMethodHandler.sendEmptyMessageDelayed(MSG_METHOD_PARSE, getResources().getInteger(R.integer.ResendMsgDelay));
                    }finally {
                        thread.interrupt();
                    }

                    onDismissLoadingDialog();

                    if (methods != null) {
                        // The list is delivered only if no newer parse request is queued, e.g.
                        // after a timeout retry or a new formula, so stale buttons are not shown.
                        if (!hasMessages(MSG_METHOD_PARSE)) {
                            Message message = mMainHandler.obtainMessage();
                            message.what = MSG_METHOD_PARSE_SUCCESS;
                            message.obj = methods;
                            mMainHandler.sendMessage(message);
                        } else
                            Log.d("calc", "hasMessages(MSG_METHOD_PARSE)");
                    }
                    break;
            }
        }
    }

    /**
     * Holds the fragment weakly, so queued messages do not keep it reachable; messages arriving
     * after it is gone are ignored.
     */
    private static class MainThreadHandler extends Handler {
        boolean tTmp1 = true;
        private final WeakReference<CalculatorFragment> mFragment;

        public MainThreadHandler(CalculatorFragment fragment) {
            super(Looper.getMainLooper());
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                CalculatorFragment frag = mFragment.get();
                if (frag != null) {
                    Log.d("calc", "frag.mMethodViewContainer.removeAllViews() on msg : " + msg.what);
                    switch (msg.what) {
                        // Rebuilds the button row: the examples are hidden, then one button per
                        // method is added, reused from mMethodViews when its label was seen
                        // before. A CalcMethod in the list also shows the too-slow toast.
                        case MSG_METHOD_PARSE_SUCCESS:
                            frag.mMethodParseSuccTime = System.currentTimeMillis();
                            frag.mMethodViewContainer.removeAllViews();
                            List<BaseMethod> methods = (List<BaseMethod>) msg.obj;
                            Log.d("calc", "MSG_METHOD_PARSE_SUCCESS : " + methods);
                            frag.hideEmptyTip();
                            if (methods != null) {
                                Log.d("calc", "MSG_METHOD_PARSE_SUCCESS : " + methods.size());
                                Resources r = frag.getResources();
                                for (int i = 0; i < methods.size(); i++) {
                                    Object obj = methods.get(i);
                                    if (obj instanceof BaseMethod) {
                                        if (obj instanceof CalcMethod) {
                                            Toast.makeText(frag.getContext(), R.string.toast_result_too_slow, Toast.LENGTH_SHORT).show();
                                        }
                                        Button btn = frag.mMethodViews.get(methods.get(i).getLabel());
                                        if (btn == null) {
                                            btn = (Button) LayoutInflater.from(frag.getActivity()).inflate(R.layout.view_method, null);
                                            btn.setText(methods.get(i).getLabel());
                                            btn.setOnClickListener(frag.new MethodClickListener(methods.get(i)));
                                            // The capsule is tinted with
                                            // LightingColorFilter(WHITE, color), which keeps each
                                            // source pixel and adds the method colour, clamped per
                                            // channel; e.g. grey (128,128,128) plus (0,100,200)
                                            // gives (128,228,255).
                                            int color = ((BaseMethod) obj).getColor();
                                            btn.setTextColor(color);
                                            // mutate gives this button its own state, so its tint
                                            // is not shared with other buttons.
                                            Drawable bk = r.getDrawable(R.drawable.capsule_button_selector).mutate();
                                            bk.setColorFilter(new LightingColorFilter(Color.WHITE, color));
                                            btn.setBackground(bk);
                                            frag.mMethodViews.put(methods.get(i).getLabel(), btn);
                                        }
                                        frag.mMethodViewContainer.addView(btn);
                                    }
                                }
                                Drawable bk = r.getDrawable(R.drawable.capsule_button_selector);
                                bk.clearColorFilter();
                            }
                            frag.initHistoryFragment();
                            break;
                        // Clears the buttons, records when they were removed, and calls
                        // showEmptyTip, which re-parses instead if SymjaManager still has a
                        // formula.
                        case MSG_SHOW_MIDDLE_AREA:
                            frag.mMethodViewContainer.removeAllViews();

                            frag.mRemoveMethodViewTime = System.currentTimeMillis();
                            frag.showEmptyTip();


                            frag.initHistoryFragment();

                            break;
                        case MSG_ClEAR_MIDDLE_AREA:
                            frag.hideEmptyTip();
                            break;
                    }
                }
            }catch (Throwable e)
            {
                e.printStackTrace();
                try {
                    CalculatorFragment frag = mFragment.get();
                    frag.mMethodHandler.sendEmptyMessageDelayed(MSG_METHOD_PARSE, frag.getResources().getInteger(R.integer.ResendMsgDelay));
                    Log.d("method", "send delaye MSG_METHOD_PARSE in MSG_ClEAR_MIDDLE_AREA catch");
                }catch (Throwable ee){
                    ee.printStackTrace();
                }
            }
        }
    }

    /**
     * Button cache keyed by method label. Each label's button is built once, and its click
     * listener keeps the method it was created with; removeAllViews detaches cached buttons so
     * they can be added again.
     */
    private Map<String, Button> mMethodViews = new HashMap<>();

    private class MethodClickListener implements View.OnClickListener {
        private BaseMethod method;

        public MethodClickListener(BaseMethod method) {
            this.method = method;
        }

        /**
         * Integration methods go to MY_CUSTOM_THREAD_POOL_EXECUTOR; if that submission throws,
         * e.g. when the pool rejects it, the code falls through to the shared AsyncTask pool used
         * by all other methods.
         */
        public void onClick(View v) {
            Log.d("calculator", "method " + method + " clicked");

            if (method instanceof IntegrateMethod || method instanceof DInteMethod) {
                try {
                    new CalcAsyncTask(method).executeOnExecutor(MY_CUSTOM_THREAD_POOL_EXECUTOR);
                    Stats.doActionEvent(method.getLog());
                    return;
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }
            new CalcAsyncTask(method).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            Stats.doActionEvent(method.getLog());
        }
    }

    /**
     * One evaluation per click: a loading dialog shows before, the method formula is evaluated in
     * the background, and the result is routed afterwards.
     */
    private class CalcAsyncTask extends AsyncTask<Void, Void, String> {

        private BaseMethod method;

        public CalcAsyncTask(BaseMethod method) {
            super();
            this.method = method;
        }

        @Override
        protected void onPreExecute() {
            onShowLoadingDialog(getResources().getInteger(R.integer.LoadingDialogDelay));
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
        }

        @Override
        protected String doInBackground(Void... params) {
            String res = "";
            try {
                res = SymjaManager.getInstance().evaluateAndConvertLaTex(method.getSymjaFormula());
            } catch (StackOverflowError e) {
                SettingParams.reduceNIntePoints();
                e.printStackTrace();
                res = CalculatorFragment.NINTEGRATE_ERROR;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Every finished evaluation is recorded with the method's type code before the
                // result is checked.
                HistoryDbHelper.getInstance(getContext()).addRecord(
                        SymjaManager.getInstance().getFormula(),
                        SymjaManager.getInstance().getFormulaLaTex(), method.getTypeCode());
            }catch (Throwable e){
                e.printStackTrace();
            }
            onDismissLoadingDialog();
            // Outcome order matters. Plot methods always open the graph screen, whatever the
            // result. After that, an empty result, the integration sentinel and a
            // non-final result each give an error toast. Only a final result opens the result
            // screen.
            if (method instanceof DrawMethod) {
                Bundle extras = new Bundle();
                extras.putString(BundleConsts.BUNDLE_SYMJA_LATEX, method.formatInput(SymjaManager.getInstance().getFormulaLaTex()));
                extras.putString(BundleConsts.BUNDLE_SYMJA_FORMAT, method.getSymjaFormula());
                IntentManager.startGraphActivityForResult(CalculatorFragment.this, CalculatorGraphActivity.REQUEST_CODE, extras);
            } else if (TextUtils.isEmpty(result)) {
                showMessage(R.string.toast_result_error);
                Stats.doActionEvent("calculError", SymjaManager.getInstance().getFormula() + " " + method.getLabel());
            } else if (result.equals(NINTEGRATE_ERROR)) {
                showMessage(R.string.toast_nintegrate_error);
                Stats.doActionEvent("calculError", SymjaManager.getInstance().getFormula()
                        + " " + method.getLabel() + NINTEGRATE_ERROR);
            } else if (!SymjaManager.isFinal(result)) {
                showMessage(R.string.toast_result_error);
                Stats.doActionEvent("calculError", result
                        + " from " + SymjaManager.getInstance().getFormula() + " " + method.getLabel());
            } else {
                Bundle extras = new Bundle();

                String str = null;
                // The extra tip is a string resource id or null; null leaves the extra as null.
                Integer tip = method.getExtraTip(SymjaManager.getInstance().getFormula());
                if (tip != null) {
                    str = getResources().getString(tip);
                }
                extras.putString(BundleConsts.BUNDLE_SYMJA_EXTRATIP, str);
                extras.putString(BundleConsts.BUNDLE_SYMJA_LATEX, method.formatInput(SymjaManager.getInstance().getFormulaLaTex()));
                extras.putString(BundleConsts.BUNDLE_SYMJA_FORMAT, method.getSymjaFormula());
                extras.putString(BundleConsts.BUNDLE_METHOD_LABEL, method.getLabel());

                extras.putString(BundleConsts.BUNDLE_RESULT, method.formatOutput(result));

                // The result screen's "new" button is disabled for solve and inequality methods.
                boolean tmp = true;
                if (method instanceof SolveMethod
                        || method instanceof Solve2Method
                        || method instanceof SolveIneqMethod
                        || method instanceof SolveIneq2Method
                        || method instanceof DrawMethod) {
                    tmp = false;
                }
                extras.putBoolean(CalculatorResultActivity.BUNDLE_BTN_NEW_ENABLE, tmp);

                // Only the equation-solving methods report a solution process to the result
                // screen.
                tmp = false;
                if (method instanceof SolveMethod
                        || method instanceof Solve2Method) {
                    tmp = true;
                }
                extras.putBoolean(CalculatorResultActivity.BUNDLE_HAS_PROCESS, tmp);

                IntentManager.startResultActivityForResult(CalculatorFragment.this, CalculatorResultActivity.REQUEST_CODE, extras);
            }
        }
    }


    /**
     * Throttle state for the keys in mLongKeySymbolSet: times of the last key, the last throttled
     * key and the last toast, and the running penalty count. initKeyboard replaces the limit
     * defaults with resource values.
     */
    private long mLastKeyBoardTime = 0;
    private long mLastLongKeyTime = 0;
    private long mLongKeyInputTimeGap = 10;
    private long mLongKeyToastTime = 0;
    private long mLongKeyToastTimeGap = 3000;
    private int mLongKeyCnt = 0;
    private int mLongKeyInputMaxCnt = 5;
    private int mLongKeyInputNoResponseTimes = 6;
    private int mNormalKeyInputNoResponseTimes = 1000;
    HashSet<String> mLongKeySymbolSet = new HashSet<String>(8);

    private int mNoMethodMaxHeight = 0;
    private int mMethodRowHeight = 0;
    /**
     * Bitmap height used by captureWebView.
     */
    private int mWebViewRealHeight = 130;
    /**
     * Page indicator buttons, looked up on the first setActiveKeyBookdart call; mActiveKeyBookdart
     * is the highlighted one.
     */
    private ImageButton [] mKeyboardBookdarts = null;
    private int mActiveKeyBookdart = 0;

    /**
     * Sends one key to the editor after throttling and then updates keyboard and history state. A
     * null or empty key is only reported (and may create the history fragment).
     */
    protected void onKeyboardEvent(String keyStr, boolean back2mainPage) {
        if (keyStr == null || keyStr.isEmpty()) {
            Stats.doKeyboardEvent("NOKEY", SymjaManager.getInstance().getFormula());
            if (mTmp)
                initHistoryFragment();
            return;
        }
        try {
            long timeNow = System.currentTimeMillis();
            // throttle keys that are entered faster than the editor responds
            if (mLongKeySymbolSet.contains(keyStr)) {
                Log.d("key", keyStr + " " + timeNow + ", mLongKeyCnt="
                        + mLongKeyCnt + ", mLastLongKeyTime=" + mLastLongKeyTime
                        + "; mLastJsCallbackTime=" + mLastJsCallbackTime);
                // Penalty rules, first match wins. No editor callback since the last throttled key
                // adds mLongKeyInputNoResponseTimes (6 by default). Otherwise, an editor call
                // older than the last key adds (gap + N) / N with N =
                // mNormalKeyInputNoResponseTimes, e.g. a 2500 ms gap with N 1000 adds 3.
                // Otherwise, a repeat within mLongKeyInputTimeGap adds 1, and anything else resets
                // the count to 0.
                if (mLastJsCallbackTime < mLastLongKeyTime) {
                    mLongKeyCnt += mLongKeyInputNoResponseTimes;
                } else if (mLastCallJsTime < mLastKeyBoardTime) {
                    mLongKeyCnt += (mLastKeyBoardTime - mLastCallJsTime
                            + mNormalKeyInputNoResponseTimes)
                            / mNormalKeyInputNoResponseTimes;
                } else if (timeNow - mLastLongKeyTime < mLongKeyInputTimeGap) {
                    mLongKeyCnt += 1;
                } else
                    mLongKeyCnt = 0;
                // With a penalty, the key is dropped silently within mLongKeyToastTimeGap of the
                // last toast; above mLongKeyInputMaxCnt it is dropped with a toast. A penalty
                // within the limit still lets the key through, and the count is not reset by
                // dropping.
                if (mLongKeyCnt > 0) {
                    Stats.doActionEvent("toofastkeyinput", keyStr);
                    if (timeNow - mLongKeyToastTime <= mLongKeyToastTimeGap)
                        return;
                    if (mLongKeyCnt > mLongKeyInputMaxCnt) {
                        Stats.doActionEvent("toofastkeyinput", keyStr);
                        Toast.makeText(
                                getContext(),
                                getResources().getString(
                                        R.string.toast_too_fast_keyboard),
                                Toast.LENGTH_SHORT).show();
                        mLongKeyToastTime = timeNow;
                        return;
                    }
                }
                mLastLongKeyTime = timeNow;
            }
            // Every key that passes the throttle updates this time, which the next throttled key
            // compares against mLastCallJsTime.
            mLastKeyBoardTime = timeNow;

            editorCallJS("handleClick", keyStr);
            if (back2mainPage) {
                mKeyboardLayout.setActivePage(0);
            }

            String formula = SymjaManager.getInstance().getFormula();

            Stats.doKeyboardEvent(keyStr, formula);

            // Page keys are the prefix plus a 1-based page number: "2" selects page 1, an
            // unparsable number selects 0, and values past KEYBOARD_PAGE_CNT become 3, e.g. "7"
            // gives 6 and then 3. This clamp and setActiveKeyBookdart both treat 3 as the last
            // page.
            String tmpPrefix = getResources().getString(R.string.keyboard_book_prefix);
            if (keyStr.startsWith(tmpPrefix)) {
                String sPage = keyStr.substring(tmpPrefix.length());
                int newPage = 0;
                try {
                    newPage = Integer.parseInt(sPage) - 1;
                }catch (Throwable e){
                    e.printStackTrace();
                }
                if (newPage >= KeyboardConsts.KEYBOARD_PAGE_CNT)
                    newPage = 3;
                else if (newPage < 0)
                    newPage = 0;
                final int fNewPage = newPage;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mKeyboardLayout.setActivePage(fNewPage);
                        setActiveKeyBookdart(fNewPage);
                    }
                });
            }
            else if (keyStr.equals(getResources().getString(R.string.keyboard_clear))) {
                if (!mStatInBackspace) {
                    String formulaLaTex = SymjaManager.getInstance().getFormulaLaTex();
                    saveToSaveRecord(formula, formulaLaTex);
                }
            }
            else if (keyStr.equals(getResources().getString(R.string.keyboard_backspace))) {
                mStatInBackspace = true;
            }else
                mStatInBackspace = false;
        } catch (Throwable e) {
            // Any failure reports the key with "INITING..." in place of the formula.
            try{
                Stats.doKeyboardEvent(keyStr, "INITING...");
            }catch (Throwable ee){
                ee.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    /**
     * The first call looks up the four indicator buttons (indexes 3 down to 0). Each call restores
     * the old active button's normal image and sets the pressed image on index, which must lie in
     * 0..3.
     */
    public void setActiveKeyBookdart(int index)
    {
        if (mKeyboardBookdarts == null) {
            mKeyboardBookdarts = new ImageButton[KeyboardConsts.KEYBOARD_PAGE_CNT];
            for (int i = 3; i >= 0; --i) {
                mKeyboardBookdarts[i] = (ImageButton) mKeyboardLayout.findViewById(KeyboardConsts.BOOKDART_IDS[i]);
                mKeyboardBookdarts[i].setImageResource(KeyboardConsts.BOOKDART_DRAWABLES[i]);
            }
        }
        mKeyboardBookdarts[mActiveKeyBookdart].setImageResource(KeyboardConsts.BOOKDART_DRAWABLES[mActiveKeyBookdart]);
        mActiveKeyBookdart = index;
        mKeyboardBookdarts[index].setImageResource(KeyboardConsts.PRESSED_BOOKDART_DRAWABLES[index]);
    }

    /**
     * Clamps the highlighted page into [minIndex, maxIndex], changing it only when it lies
     * outside.
     */
    public void adjustActiveKeyBookdart(int minIndex, int maxIndex) {
        if (mActiveKeyBookdart < minIndex)
            setActiveKeyBookdart(minIndex);
        else if (mActiveKeyBookdart > maxIndex)
            setActiveKeyBookdart(maxIndex);
    }

    /**
     * Calls window.__Editor.<method> with params on the UI thread through the activity. When the
     * fragment has no activity, the call is made directly on the calling thread. mLastCallJsTime
     * is updated after the call either way.
     */
    public void editorCallJS(final String method, final Object... params) {
        Activity act = getActivity();
        if (act == null) {
            mWebView.callJavaScript("window.__Editor." + method, params);
            mLastCallJsTime = System.currentTimeMillis();
        } else {
            act.runOnUiThread(new Runnable() {
                public void run() {
                    mWebView.callJavaScript("window.__Editor." + method, params);
                    mLastCallJsTime = System.currentTimeMillis();
                }
            });
        }
    }

    /**
     * Adds a space after each \newline, e.g. "30x+15y=675\newline42x+20y=940" becomes
     * "30x+15y=675\newline 42x+20y=940"; a null formula throws.
     */
    public void editorCallJSsetFormula(String formulaLatex) {
        editorCallJS("setFormula",
                formulaLatex.replace("\\newline", "\\newline "));
    }


    /**
     * Chooses which path captureWebView uses.
     */
    boolean usecapturePicture = false;

    /**
     * Maps the font setting to a WebView text size; an unmatched value leaves the size unchanged.
     * The editor is then asked to re-layout through onResize. It touches the WebView directly, so
     * it must run on the UI thread.
     */
    protected void setWebViewFontSize() {
            if (mWebView != null) {
                String fontSize = SettingParams.getFontSize();
                if (fontSize.equals(getString(R.string.font_size_big)))
                    mWebView.getSettings().setTextSize(WebSettings.TextSize.LARGER);
                else if (fontSize.equals(getString(R.string.font_size_mid)))
                    mWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
                else if (fontSize.equals(getString(R.string.font_size_sm)))
                    mWebView.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
                mWebView.callJavaScript("window.__Editor.onResize");
            }
    }

    /**
     * Shows a short centred toast; errors, such as calling it while detached, are printed rather
     * than thrown.
     */
    private void showMessage(int textId) {
        try {
            Toast toast = Toast.makeText(getActivity(), getString(textId), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
}
