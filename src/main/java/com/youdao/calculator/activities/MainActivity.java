/*
 * Hosts the app's main screen: a navigation drawer whose menu items switch between fragments, plus
 * a first-run guide redirect, a tap-through cover overlay, a background update check and a
 * low-priority warm-up of the math engine. The id of the page on screen is kept in mPreShowItem.
 * It doubles as the fragment tag, so onNavItemSelected, onBackPressed and onSaveInstanceState all
 * locate the current fragment through it. The toolbar toggle in mDrawerToggle is rebuilt by
 * dealFragmentWithIcon and adjusted by dealFragmentClose. Each page switch picks one of the two.
 * initControls must run initDrawerLayout before onPostCreate, because that path creates the toggle
 * that onPostCreate syncs. The last exit time is written by onBackPressed and read by onCreate to
 * decide whether a relaunch finishes at once.
 */
package com.youdao.calculator.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.netease.nis.bugrpt.CrashHandler;
import com.youdao.calculator.R;
import com.youdao.calculator.activities.base.BaseActivity;
import com.youdao.calculator.activities.calculator.CalculatorResultActivity;
import com.youdao.calculator.annotation.ViewId;
import com.youdao.calculator.constant.Consts;
import com.youdao.calculator.constant.PreferenceConsts;
import com.youdao.calculator.fragments.BaseFragment;
import com.youdao.calculator.fragments.CalculatorFragment;
import com.youdao.calculator.fragments.FeedbackFragment;
import com.youdao.calculator.fragments.GameFragment;
import com.youdao.calculator.fragments.HistoryFragment;
import com.youdao.calculator.fragments.SettingFragment;
import com.youdao.calculator.fragments.TutorialFragment;
import com.youdao.calculator.history.HistoryDbHelper;
import com.youdao.calculator.listener.CustomActionBarDrawerToggle;
import com.youdao.calculator.listener.SymjaInitListener;
import com.youdao.calculator.symja.SymjaManager;
import com.youdao.calculator.utils.HttpUtils;
import com.youdao.calculator.utils.IntentManager;
import com.youdao.calculator.view.ConfirmDialog;
import com.youdao.calculator.view.CustomDrawerLayout;
import com.youdao.calculator.view.CustomWebView;
import com.youdao.tools.PreferenceUtil;
import com.youdao.ydupdate.YDCheckUpdater;
import com.youdao.ydupdate.model.YDAppInfo;
import com.youdao.ydupdate.model.YDUpdateInfo;
import com.youdao.yjson.YJson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.ixmerex.core.eval.ExprEvaluator;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener{

    private final static String TAG = MainActivity.class.getSimpleName();


    /* Cache */
    public static CustomWebView CACHE_RESULT_WEB_VIEW = null;
    public static CustomWebView CACHE_GRAPHFUNCTION_WEB_VIEW = null;
    /**
     * Public static fields: a reference stored here stays reachable while the class is loaded,
     * independent of any single activity instance.
     */
    public static CalculatorResultActivity CACHE_RESULT_ACT = null;


    /**
     * Bundle key under which onSaveInstanceState stores mPreShowItem; initDrawerLayout reads it
     * back with -1 as the default.
     */
    private final static String STATE_ITEM = "currentItem";
    private static String mPrefKeyLastExitTime = "Prefkey_lastExitAppTime";
    /**
     * Static, so once the permission dialog is answered with yes it is not shown again for the
     * life of the process, even if the activity is recreated.
     */
    protected static boolean mPermissionJudged = false;

    @ViewId(R.id.drawer_layout)
    private CustomDrawerLayout mDrawerLayout;
    @ViewId(R.id.nav_view)
    private NavigationView mNavigationView;

    /**
     * Replaced with a new instance on every dealFragmentWithIcon call; dealFragmentClose only
     * reconfigures whichever instance is current.
     */
    private CustomActionBarDrawerToggle mDrawerToggle;
    private Toolbar mActionBarToolbar;

    @ViewId(R.id.cover)
    private View mCoverView;
    @ViewId(R.id.iv_guide_img)
    private ImageView mCoverImg;


    /**
     * Maps a drawer menu id to the fragment class shown for it. Ids with no entry, such as
     * nav_shareme, make the lookup return null, and onNavItemSelected then falls back to the
     * calculator fragment.
     */
    @SuppressLint("UseSparseArrays")
    private final Map<Integer, Class> mNavFragments = new HashMap<Integer, Class>() {
        {
            put(R.id.nav_calculator, CalculatorFragment.class);
            put(R.id.nav_history, HistoryFragment.class);
            put(R.id.nav_tutorial, TutorialFragment.class);
            put(R.id.nav_settings, SettingFragment.class);
            put(R.id.nav_feedback, FeedbackFragment.class);
            put(R.id.nav_game, GameFragment.class);
        }
    };
    /**
     * Id of the menu item whose fragment is on screen, or -1 before any onNavItemSelected call;
     * its string form is the fragment's tag.
     */
    private int mPreShowItem = -1;

    /**
     * Images shown one per tap on the cover overlay, in this order; the first tap shows the first
     * entry, replacing whatever image the layout started with.
     */
    private int[] mGuideDrawables = new int[]{
            R.drawable.ic_cover_guide_2,
            R.drawable.ic_cover_guide_3,
            R.drawable.ic_cover_guide_5,
            R.drawable.ic_cover_guide_4,
    };
    // layout rules to clear and to set on the guide image for each guide step
    private Integer[] mGuideShouldClear = new Integer[]{
            null,
            RelativeLayout.ALIGN_PARENT_TOP,
            null,
            RelativeLayout.CENTER_VERTICAL,
    };
    /**
     * These four rule arrays run parallel to mGuideDrawables and are indexed by mGuideDrawableId.
     * A null in the clear array means the image keeps its current position for that step. Example,
     * step 1: ALIGN_PARENT_TOP and ALIGN_PARENT_LEFT are removed and CENTER_HORIZONTAL and
     * CENTER_VERTICAL are added, which centers the image.
     */
    private Integer[] mGuideShouldClear2 = new Integer[]{
            null,
            RelativeLayout.ALIGN_PARENT_LEFT,
            null,
            RelativeLayout.CENTER_VERTICAL,
    };
    private Integer[] mGuideShouldSet = new Integer[]{
            null,
            RelativeLayout.CENTER_HORIZONTAL,
            null,
            RelativeLayout.ALIGN_PARENT_LEFT,
    };
    private Integer[] mGuideShouldSet2 = new Integer[]{
            null,
            RelativeLayout.CENTER_VERTICAL,
            null,
            RelativeLayout.ALIGN_PARENT_BOTTOM,
    };
    /**
     * Index of the next guide step; once it reaches mGuideDrawables.length (4), the next tap hides
     * the cover instead.
     */
    private int mGuideDrawableId = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void readIntent() {

    }

    /**
     * The stored version string, or the noVersion resource when none is stored, is compared with
     * the build's versionCode. If the first-open key exists, the guide starts and this activity
     * finishes when the stored version is older or the flag is still true. Example: stored "3" and
     * versionCode 5 start the guide with 3. If the key is absent, the guide starts with -1 and
     * this activity keeps running.
     */
    protected void judgeGuide() {
        //judge guide
        String s = PreferenceUtil.getString(PreferenceConsts.PREF_KEY_VERSION, null);
        Log.d("guide", "load version = " + s);
        int ver = getResources().getInteger(R.integer.noVersion);
        int realver = getResources().getInteger(R.integer.versionCode);
        // Integer.parseInt throws NumberFormatException for a non-numeric stored value, and
        // nothing here catches it.
        if (s != null)
            ver = Integer.parseInt(s);
        if (PreferenceUtil.contains(PreferenceConsts.PREF_KEY_FIRST_OPEN_APP)) {
            if (ver < realver || PreferenceUtil.getBoolean(PreferenceConsts.PREF_KEY_FIRST_OPEN_APP, true)) {
                Log.d("guide", "has pref_key_first_open_app, ver=" + ver);
                IntentManager.startGuideActivity(this, ver);
                finish();
            }
        } else {
            Log.d("guide", "no pref_key_first_open_app, so ver=-1");
            IntentManager.startGuideActivity(this, -1);
        }
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {

        CrashHandler.init(getApplicationContext());

        //init symja
        SymjaManager.init(new SymjaInitListener());
        // finish() inside judgeGuide does not return from this method, so the drawer setup, update
        // check and cover setup below still run.
        judgeGuide();
        mActionBarToolbar = super.getActionBarToolbar();

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // Creates mDrawerToggle through dealFragmentMenu, which onPostCreate and
        // onConfigurationChanged later use.
        initDrawerLayout(savedInstanceState);

        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Starts a background check without the up-to-date toast; the check never blocks the UI
        // thread.
        checkUpdate();

        setupCoverView();
    }

    public void checkUpdate() {
        checkUpdate(false);
    }

    /**
     * A new thread fetches update.html from the configured host over HTTPS and parses it as
     * YDUpdateInfo. It then compares its versionCode with this build's. When the server's version
     * is newer, the updater is handed the app info on the UI thread. tellIfNewest only decides
     * whether the user hears about the up-to-date or failed cases. The outer try covers failures
     * in creating or starting the thread itself.
     */
    public void checkUpdate(final boolean tellIfNewest) {
        try {

            final MainActivity activity = this;
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        HttpUtils httpUtil = new HttpUtils();
                        String serverHost = getResources().getString(R.string.update_server_host);

                        URL url = new URL("https://" + serverHost + "/update.html");

                        StringBuilder toSend = null;
                        String res = httpUtil.connectForString(url, toSend);

                        YDUpdateInfo info = YJson.getObj(res, YDUpdateInfo.class);

                        // Throws for a missing or non-numeric version; the catch below handles it
                        // like any other failure.
                        int newVersionCode = Integer.parseInt(info.getVersionCode());

                        int nowVersion = getResources().getInteger(R.integer.versionCode);

                        // Only a strictly greater code counts as an update; equal codes take the
                        // up-to-date branch.
                        if (newVersionCode > nowVersion) {

                            YDAppInfo appInfo = new YDAppInfo(MainActivity.this, getString(R.string.app_name),
                                    MainActivity.class, R.mipmap.ic_launcher);
                            appInfo.setUpdateInfo(info);
                            // Downloads go to a fixed folder under the external storage root.
                            appInfo.setDownloadDir(Environment.getExternalStorageDirectory() + "/Youdao/app/");

                            final YDAppInfo appInfoFinal = appInfo;

                            // Dismissing the dialog and showing the updater touch views, so they
                            // are posted to the UI thread rather than run on this worker thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.onDismissLoadingDialog();
                                    YDCheckUpdater.getInstance().update(appInfoFinal);
                                }
                            });

                        } else if (tellIfNewest) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.onDismissLoadingDialog();
                                    Toast.makeText(activity, R.string.about_version_newest, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    } catch (Throwable e) {
                        // Network, parsing or null-result errors all end here; with tellIfNewest
                        // the user gets the same up-to-date toast as a real up-to-date answer.
                        e.printStackTrace();
                        if (tellIfNewest) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.onDismissLoadingDialog();
                                    Toast.makeText(activity, R.string.about_version_newest, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
            });
            thread.start();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setListeners() {
        //setup navigation view
        mNavigationView.setNavigationItemSelectedListener(this);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Requires mDrawerToggle to exist, so initDrawerLayout must have created it during
        // initControls.
        mDrawerToggle.syncState();

        // Started after the drawer sync, so it runs once per activity creation, on its own thread.
        startSymjaWarmup();
    }

    /**
     * Preloads the classes listed one per line in the asset preload_classes.txt, then runs a
     * single evaluation so the engine has run once before the user's first calculation. Failures
     * at any stage are only logged and never reach the caller.
     */
    void startSymjaWarmup() {
        new Thread() {
            public void run() {
                setName("Symja warm-up thread.");
                // Priority 3 is below Thread.NORM_PRIORITY (5), so the UI thread is favored while
                // this runs.
                setPriority(3);

                Log.i("Calc", "Symja warm-up thread started.");

                long startTimeStamp = System.currentTimeMillis();
                int classLoaded = 0;

                BufferedReader in = null;
                try {
                    in = new BufferedReader(new InputStreamReader(
                            getAssets().open("preload_classes.txt")));

                    ClassLoader cl = getClass().getClassLoader();
                    String s;
                    while ((s = in.readLine()) != null) {
                        s = s.trim();
                        // Blank lines and lines starting with # are skipped.
                        if ((!s.equals("")) && (!s.startsWith("#"))) {
                            try {
                                // Turns slash-separated names into dotted binary names, e.g.
                                // "a/b/C" becomes "a.b.C", which ClassLoader.loadClass expects.
                                s = s.replace('/', '.');
                                Class<?> arrClass = cl.loadClass(s);

                                // For class names containing IntRules, the public RULES field is
                                // also looked up; a missing field is only logged and the class
                                // still counts as loaded.
                                if (s.contains("IntRules")) {
                                    try {
                                        arrClass.getField("RULES");
                                    } catch (NoSuchFieldException | SecurityException fe) {
                                        fe.printStackTrace();
                                    }
                                }

                                // Counts only classes that loaded; a ClassNotFoundException skips
                                // the increment and the loop moves on to the next line.
                                classLoaded++;
                            } catch (ClassNotFoundException cnfe) {
                                cnfe.printStackTrace();
                            }
                        }
                    }

                    Log.i("Calc", "Loaded " + classLoaded + " classes in " + (System.currentTimeMillis() - startTimeStamp) + "ms");
                } catch (Exception e) {
                    // An I/O error ends the reading loop; classes loaded before it stay loaded and
                    // the close in finally still runs.
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    startTimeStamp = System.currentTimeMillis();
                    // The result is discarded; only the elapsed time is logged, and any Throwable
                    // is caught so the thread always exits quietly.
                    new ExprEvaluator(false, 100).evaluate("integrate(x+x^2, x)");
                    Log.i("Calc", "Warm up calculation took " + (System.currentTimeMillis() - startTimeStamp) + "ms. Warm-up thread exiting...");
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.i("Calc", "Warm up calculation failed. Warm-up thread exiting...");
                }
            }
        }.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The toggle has to be told about configuration changes such as rotation so its indicator
        // state stays in step with the drawer.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Lets the toggle consume the toolbar home button; other items go to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {

        // The switch is posted with Consts.NAV_DRAWER_LAUNCH_DELAY while closeDrawer runs right
        // after posting, so the drawer starts closing before the page changes.
        getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int id = item.getItemId();

                if (id == R.id.nav_shareme) {//share
                    // Sharing is not a page, so the highlight is put back on the page still on
                    // screen before the share chooser opens.
                    mNavigationView.setCheckedItem(mPreShowItem);
                    shareApp();
                } else {
                    onNavItemSelected(id);
                }

            }
        }, Consts.NAV_DRAWER_LAUNCH_DELAY);

        mDrawerLayout.closeDrawer();
        // Returning true tells NavigationView the selection was handled.
        return true;

    }

    /**
     * Builds an ACTION_SEND intent of type text/html, with the share_app string as body and
     * "Share" as subject. It is shown through a chooser titled with share_slogon.
     */
    protected void shareApp() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        String title = getResources().getString(R.string.share_slogon);
        sendIntent.setType("text/html");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
        final String shareApp = getResources().getString(R.string.share_app);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareApp);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(sendIntent, title));
    }

    @Override
    public void setTitle(CharSequence title) {
        // The toolbar is the support action bar, so the title is also pushed there when one is
        // set.
        super.setTitle(title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved before the superclass call so a recreated activity reopens the same page through
        // initDrawerLayout.
        outState.putInt(STATE_ITEM, mPreShowItem);
        super.onSaveInstanceState(outState);
    }

    /**
     * The cover shows only while PREF_KEY_SHOW_COVER is true (its default). The first tap clears
     * the preference, so the cover is not shown on later launches even if the user stops part way.
     * Each tap advances one guide step; with four images, the fifth tap hides the overlay.
     */
    private void setupCoverView() {
        if (PreferenceUtil.getBoolean(PreferenceConsts.PREF_KEY_SHOW_COVER, true)) {
            mCoverView.setVisibility(View.VISIBLE);
            mCoverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreferenceUtil.putBoolean(PreferenceConsts.PREF_KEY_SHOW_COVER, false);

                    if (mGuideDrawableId < mGuideDrawables.length) {
                        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) mCoverImg.getLayoutParams();
                        if (mGuideShouldClear[mGuideDrawableId] != null) {
                            // addRule with 0 removes that rule; the Set arrays then add
                            // RelativeLayout.TRUE rules to move the image for this step.
                            layout.addRule(mGuideShouldClear[mGuideDrawableId], 0);
                            layout.addRule(mGuideShouldClear2[mGuideDrawableId], 0);
                            layout.addRule(mGuideShouldSet[mGuideDrawableId], RelativeLayout.TRUE);
                            layout.addRule(mGuideShouldSet2[mGuideDrawableId], RelativeLayout.TRUE);
                        }

                        mCoverImg.setImageResource(mGuideDrawables[mGuideDrawableId]);
                        mGuideDrawableId++;
                    } else {
                        mCoverView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void initDrawerLayout(Bundle savedInstanceState) {
        // If any of the views is missing, setup stops here and no drawer toggle is created.
        if (mDrawerLayout == null || mActionBarToolbar == null || mNavigationView == null) {
            return;
        }

        // A null tint list keeps the menu icons in their own colors instead of the default tint.
        mNavigationView.setItemIconTintList(null);

        //dynamic change with fragment
        mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

        // An empty title creates the first toggle with the menu icon; the page chosen below sets
        // the real title.
        dealFragmentMenu("");

        mDrawerLayout.setDrawerShadow(R.drawable.ic_drawer_shadow);

        //setup default item, or the page that was shown when the state was saved
        int savedItem = savedInstanceState == null ? -1 : savedInstanceState.getInt(STATE_ITEM, -1);
        if (savedItem != -1) {
            // Restores the page saved by onSaveInstanceState; -1 means a fresh start, which shows
            // the calculator instead.
            onNavItemSelected(savedItem);
        } else {
            onNavItemDefault();
        }

    }

    /**
     * Creates a toggle whose drawer-closed callback clears PREF_KEY_SHOW_NEW1, without setting an
     * icon or navigation click listener.
     */
    public void dealFragmentDefault() {
        mDrawerToggle = new CustomActionBarDrawerToggle(this, mDrawerLayout, mActionBarToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                PreferenceUtil.putBoolean(PreferenceConsts.PREF_KEY_SHOW_NEW1, false);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    public void dealFragmentMenu(CharSequence title) {
        dealFragmentWithIcon(title, R.drawable.ic_action_normaltaggle);
    }

    /**
     * Passed to every toggle this class configures; while false, the toolbar shows the home-as-up
     * icon given to the toggle instead of the drawer indicator.
     */
    boolean mDrawerIndicatorEnabled = false;

    /**
     * Builds a fresh toggle on each call, gives it the given icon and makes a toolbar navigation
     * tap open the drawer. A null title leaves the current title unchanged.
     */
    protected void dealFragmentWithIcon(CharSequence title, int icon) {
        if (title != null) {
            setTitle(title);
        }
        if (mDrawerIndicatorEnabled) {
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        }
        mDrawerToggle = new CustomActionBarDrawerToggle(this, mDrawerLayout, mActionBarToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                PreferenceUtil.putBoolean(PreferenceConsts.PREF_KEY_SHOW_NEW1, false);
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(mDrawerIndicatorEnabled);
        mDrawerToggle.setHomeAsUpIndicator(icon);
        // Registering the new toggle replaces the previous one as drawer listener, so only the
        // latest toggle gets drawer callbacks.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer();
            }
        });
    }

    protected void dealFragmentClose(CharSequence title) {
        dealFragmentClose(title, false);
    }

    /**
     * Reuses the current toggle but swaps its icon to a close icon. A tap on it goes back to the
     * game page when isInGame is true, and to the calculator page otherwise.
     */
    protected void dealFragmentClose(CharSequence title, boolean isInGame) {
        setTitle(title);
        mDrawerToggle.setDrawerIndicatorEnabled(mDrawerIndicatorEnabled);
        mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_action_close);

        final int toReturnId = isInGame ? R.id.nav_game : R.id.nav_calculator;

        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("HistDrawerToggle", "ToolbarNavigationClick");
                onNavItemSelected(toReturnId);
            }
        });
    }


    /**
     * Shorthand for onNavItemSelected(itemId, false), used for ordinary drawer picks outside the
     * game.
     */
    public BaseFragment onNavItemSelected(int itemId) {
        return onNavItemSelected(itemId, false);
    }

    /**
     * If the requested item is already current and its fragment visible, that fragment is returned
     * without a transaction. Otherwise, in one transaction, every menu fragment is hidden, the
     * requested one is found by tag or created, the toolbar mode is chosen and the fragment is
     * shown. Returns the fragment when it is a BaseFragment, else null.
     */
    public BaseFragment onNavItemSelected(int itemId, boolean isInGame) {
        BaseFragment ret = null;
        Fragment fragment = null;
        try {
            // Any lookup error is swallowed and leaves fragment null, which counts as "not
            // currently shown".
            fragment = getSupportFragmentManager().findFragmentByTag(String.valueOf(mPreShowItem));
        } catch (Throwable e) {
        }
        boolean isPreShow = fragment != null && fragment.isVisible() ? true : false;
        CharSequence title = "";
        try {
            // An id not in the menu makes findItem return null; the resulting exception is caught
            // and the title stays empty.
            title = mNavigationView.getMenu().findItem(itemId).getTitle();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (itemId == mPreShowItem && isPreShow) {
            ret = (fragment instanceof BaseFragment) ? (BaseFragment) fragment : null;
        } else {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            // Hides the fragment of every menu item, including the requested one; the show call
            // below makes it visible again within the same transaction.
            for (int i = mNavigationView.getMenu().size() - 1; i >= 0; i--) {
                fragment = getSupportFragmentManager().findFragmentByTag(String.valueOf(mNavigationView.getMenu().getItem(i).getItemId()));
                if (fragment != null) {
                    fragmentTransaction.hide(fragment);
                }
            }

            mNavigationView.setCheckedItem(itemId);

            fragment = getSupportFragmentManager().findFragmentByTag(String.valueOf(itemId));

            if (fragment == null) {
                try {
                    //noinspection unchecked
                    fragment = Fragment.instantiate(this, mNavFragments.get(itemId).getName());
                } catch (Throwable e) {
                    fragment = Fragment.instantiate(this, CalculatorFragment.class.getName());
                }

                // The tag is the item id as a string, so later lookups by mPreShowItem find this
                // fragment.
                fragmentTransaction.add(R.id.content_frame, fragment, String.valueOf(itemId));


            }

            if (fragment instanceof HistoryFragment) {
                // History opened from the game page gets a close button that returns to the game,
                // and is marked as in-game for onBackPressed.
                if (mPreShowItem == R.id.nav_game) {
                    isInGame = true;
                }
                ((HistoryFragment) fragment).shouldShowLoading();
                dealFragmentClose(title, isInGame);
                ((HistoryFragment) fragment).setInGame(isInGame);
            } else if (fragment instanceof GameFragment) {
                dealFragmentClose(title);
            } else {
                dealFragmentMenu(title);
            }


            fragmentTransaction.show(fragment);

            // commit() is applied asynchronously, while mPreShowItem is updated right away, so
            // callers see the new item id before the fragment is actually shown.
            fragmentTransaction.commit();

            mPreShowItem = itemId;

            ret = (fragment instanceof BaseFragment) ? (BaseFragment) fragment : null;
        }

        return ret;
    }

    /**
     * Shows the calculator without hiding other fragments and without changing the toggle, relying
     * on the toggle already created in initDrawerLayout. mPreShowItem stays -1, so a later save
     * stores -1 and a back press goes straight to the exit logic.
     */
    public Fragment onNavItemDefault() {
        int itemId = R.id.nav_calculator;
        CharSequence title = mNavigationView.getMenu().findItem(itemId).getTitle();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        mNavigationView.setCheckedItem(itemId);

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(String.valueOf(itemId));

        if (fragment == null) {
            //noinspection unchecked
            fragment = Fragment.instantiate(this, mNavFragments.get(itemId).getName());

            fragmentTransaction.add(R.id.content_frame, fragment, String.valueOf(itemId));

        }
        setTitle(title);

        fragmentTransaction.show(fragment);

        fragmentTransaction.commit();

        return fragment;
    }

    /**
     * Starting at -3000 ensures the first back press can never count as the second of a double
     * press, since any current time minus -3000 exceeds 3000.
     */
    private long lastBackPressedTime = -3000;

    @Override
    public void onBackPressed() {

        // Looked up by the current tag; the history branch below casts it to HistoryFragment.
        Fragment frag = getSupportFragmentManager().findFragmentByTag(String.valueOf(mPreShowItem));

        long time = System.currentTimeMillis();

        // History returns to whichever page opened it, the game page returns to the calculator,
        // and any other page needs two presses within 3000 ms to exit. Example: presses at 10000
        // and 12500 differ by 2500 and exit; presses at 10000 and 13500 differ by 3500, so the
        // second only shows the toast again and restarts the window.
        if (mPreShowItem == R.id.nav_history) {
            if (((HistoryFragment) frag).isInGame()) {
                Log.d("Main", "history -> game");
                onNavItemSelected(R.id.nav_game);
            } else {
                Log.d("Main", "history -> calculator");
                onNavItemSelected(R.id.nav_calculator);
            }
        } else if (mPreShowItem == R.id.nav_game) {
            Log.d("Main", "24game -> calculator");
            onNavItemSelected(R.id.nav_calculator);
        } else if (time - lastBackPressedTime < 3000) {
            //exit app
            PreferenceUtil.putLong(PreferenceConsts.PREF_KEY_LastExitTime, time);
            Log.d("Main", "finish: app exit");
            finish();
            Log.d("Main", "finish: app exited");
            // Ends the whole process right after finish, so no further lifecycle callbacks of this
            // activity are relied on.
            System.exit(0);
        } else {
            lastBackPressedTime = time;
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Shows a modal dialog, then keeps the main thread inside a nested Looper.loop() until the
     * user answers yes. The nested loop still dispatches UI events, so the dialog's buttons work
     * while this method has not returned. onYes sets the flag and posts a runnable that throws.
     * onNo only finishes the activity, leaving the flag false.
     */
    protected void judgePermission() {

        if (!mPermissionJudged) {

            boolean donotShow = PreferenceUtil.getBoolean(PreferenceConsts.PREF_KEY_ROMINSTALLTIP_DONOTSHOW, false);

            if (!donotShow) {

                final ConfirmDialog configDialog = new ConfirmDialog(this) {
                    @Override
                    public void onNo() {
                        finish();
                    }

                    @Override
                    public void onYes() {

                        boolean donotShowAgain = false;
                        // The checkbox may be null, in which case the answer is stored as "show
                        // again".
                        if (mCheckBox != null) {
                            donotShowAgain = mCheckBox.isChecked();
                        }

                        PreferenceUtil.putBoolean(PreferenceConsts.PREF_KEY_ROMINSTALLTIP_DONOTSHOW, donotShowAgain);

                        mPermissionJudged = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The thrown exception unwinds out of Looper.loop() in the while
                                // loop below; it is the only way for that loop to see the updated
                                // flag.
                                throw new RuntimeException("go on");
                            }
                        });
                    }
                };

                configDialog.setTitle(getResources().getString(R.string.perm_dialog_title));
                configDialog.setDescription(getResources().getString(R.string.perm_dialog_desc));
                configDialog.setYesNoText(getResources().getString(R.string.perm_dialog_yes), getResources().getString(R.string.perm_dialog_no));
                //注意由于后面有个主线程的loop会阻塞。所以这里取消back事件，只能点钮取消
                configDialog.setCancelable(false);
                configDialog.setCanceledOnTouchOutside(false);
                configDialog.setCheckBoxVisibility(View.VISIBLE);
                configDialog.show();
                Log.d("debug", "configDialog.show");

                // Each time Looper.loop() is broken by an exception, the flag is checked again;
                // any other exception just restarts the loop.
                while (!mPermissionJudged) {

                    try {
                        Looper.loop();
                    } catch (RuntimeException re) {
                        //go on
                        Log.d("debug", "looper throws RuntimeException " + re + " , mPermissionJudged=" + mPermissionJudged);
                    } catch (Throwable t) {
                        Log.d("debug", "looper throws " + t + " , mPermissionJudged=" + mPermissionJudged);
                    }
                }
                // Reached only after the user answered yes.
                configDialog.dismiss();
            }
        }
    }

    /**
     * Finishes at once when the last recorded exit is less than TooNearTime milliseconds ago.
     * Example: with a 1000 ms limit, exit at 100000 and relaunch at 100400 give 400 < 1000, so the
     * activity finishes. super.onCreate is still called, because Android requires every onCreate
     * to call through even when the activity is finishing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        long lastExitTime = PreferenceUtil.getLong(PreferenceConsts.PREF_KEY_LastExitTime, 0);

        long nowTime = System.currentTimeMillis();

        Log.d("Main", "onCreate: LastExitTime = " + lastExitTime + ", now = " + nowTime);

        if (lastExitTime > 0 && nowTime - lastExitTime < getResources().getInteger(R.integer.TooNearTime)) {
            finish();
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // Captures the current call stack as text to tell whether this call came through a
            // key-down path; only then is the toast shown.
            Exception e = new Exception();
            StringWriter out = new StringWriter();
            PrintWriter stream = new PrintWriter(out);
            e.printStackTrace(stream);
            if (out.toString().contains("KeyDown")) {
                //防止内存卡或者故障导致连接的物理键盘的按键导致的问题。返回false屏蔽menu的展示（展示不正常，位置等乱）
                Toast.makeText(this, R.string.toast_menu_click, Toast.LENGTH_SHORT).show();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Always false, so the options menu is never displayed, whatever triggered it.
        return false;
    }

    @Override
    protected void onDestroy() {
        // Closes the shared history database before the superclass tears down the activity.
        HistoryDbHelper.closeDB();
        super.onDestroy();
    }

}
