/*
 * Shows a computed formula and its result in a JavaScript-enabled web view, fetches a step-by-step
 * process for the expression from a server in the background, and returns the user's button choice
 * to the calling screen. initControls restores state, sets up or reuses a cached web view and
 * starts a ServerAsyncTask. Once the page loads, showResult pushes the formula, label, result and
 * tip into the page through window.__Result calls. The page answers through the injected bridge
 * methods, which adjust visibility and sizing on the UI thread. The static fields are shared by
 * every instance and are reset in initControls.
 */
package com.youdao.calculator.activities.calculator;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.youdao.calculator.R;
import com.youdao.calculator.activities.MainActivity;
import com.youdao.calculator.activities.base.BaseActivity;
import com.youdao.calculator.agent.Env;
import com.youdao.calculator.annotation.ViewId;
import com.youdao.calculator.constant.BundleConsts;
import com.youdao.calculator.constant.InjectConsts;
import com.youdao.calculator.symja.DInteMethod;
import com.youdao.calculator.symja.DiffMethod;
import com.youdao.calculator.symja.IntegrateMethod;
import com.youdao.calculator.symja.SettingParams;
import com.youdao.calculator.symja.Solve2Method;
import com.youdao.calculator.symja.SolveMethod;
import com.youdao.calculator.utils.HttpUtils;
import com.youdao.calculator.utils.Stats;
import com.youdao.calculator.utils.StringUtils;
import com.youdao.calculator.utils.ThreadWithFinish;
import com.youdao.calculator.view.CustomWebView;
import com.youdao.calculator.view.ImgTxtChooserDialog;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class CalculatorResultActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Keys of the result intent: BUNDLE_BACK_CMD carries one of RESUME, CLEAR or NEW, and
     * BUNDLE_BACK_FORMULA carries mResult only for NEW.
     */
    public static final String BUNDLE_BTN_NEW_ENABLE = "btn_new_enable";
    public static final String BUNDLE_HAS_PROCESS = "has_process";
    public static final String BUNDLE_BACK_CMD = "back_cmd";
    public static final String BUNDLE_BACK_FORMULA = "back_formula";
    public static final int RESUME = 2, CLEAR = 1, NEW = 3;
    public static final int REQUEST_CODE = 1024;

    /**
     * Pixel height of the rendered result as reported by the page; -1 means no height has been
     * reported yet, and processLoadFinish ignores calls until it is at least zero.
     */
    private static int mWebViewHeight = -1;
    /**
     * Static so that a new instance can cancel a fetch started by an earlier one; showGotProcess
     * sets it back to null once a response has been handled.
     */
    private static ServerAsyncTask gettingProcessTask = null;

    /**
     * Every use of the process tip and its text is guarded by a null check on this field.
     */
    LinearLayout mProcessTip = null;
    TextView mProcessTipText;
    private String mFormulaLatex;
    private String mFormulaSymja;
    private String mFormulaExtraTip;
    private String mResult;
    private String mMethodLabel;
    private String mMethodLabelRareInfo;
    private boolean mNewBtnEnable;
    private boolean mHasProcess;
    @ViewId(R.id.btn_resume)
    private View mResumeBtn;
    @ViewId(R.id.btn_clear)
    private View mClearBtn;
    @ViewId(R.id.btn_new)
    private View mNewBtn;
    @ViewId(R.id.fl_content_webview)
    private ViewGroup mWebViewContainer;

    private CustomWebView mWebView;
    /**
     * Filled once per process and keyed by the label each method object reports; showResult falls
     * back to it when the caller supplied no extra tip.
     */
    private static HashMap<String, String> mTipMap = null;
    /**
     * Holds the last raw server response, or a JSON-style error message when the request threw.
     */
    private static String mProcStr = null;
    protected String mShareType = "text/html";

    private String mSharePrefix = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_calculator_result;
    }

    @Override
    protected void readIntent() {
        Bundle bundle = getIntent().getExtras();
        readBundle(bundle);
    }

    /**
     * Used both for the launch intent and for a saved state, since onSaveInstanceState writes the
     * same keys. Missing strings default to "", except the extra tip, which stays null so
     * showResult can fall back to mTipMap; both flags default to true.
     */
    protected void readBundle(Bundle bundle) {
        mFormulaLatex = bundle.getString(BundleConsts.BUNDLE_SYMJA_LATEX, "");
        mFormulaSymja = bundle.getString(BundleConsts.BUNDLE_SYMJA_FORMAT, "");
        mFormulaExtraTip = bundle.getString(BundleConsts.BUNDLE_SYMJA_EXTRATIP);
        mMethodLabel = bundle.getString(BundleConsts.BUNDLE_METHOD_LABEL, "");
        mNewBtnEnable = bundle.getBoolean(CalculatorResultActivity.BUNDLE_BTN_NEW_ENABLE,
                true);
        mHasProcess = bundle.getBoolean(CalculatorResultActivity.BUNDLE_HAS_PROCESS, true);
        mResult = bundle.getString(BundleConsts.BUNDLE_RESULT, "");
        mMethodLabelRareInfo = getResources().getString(R.string.op_rare_info);
        mSharePrefix = getResources().getString(R.string.share_tip);
    }

    @Override
    protected synchronized void initControls(Bundle savedInstanceState) {

        Log.d("result", "init result, with savedInstanceState="
                + savedInstanceState);
        // A saved state overrides the values already read from the intent, so a recreated screen
        // shows what was on screen before.
        if (savedInstanceState != null) {
            readBundle(savedInstanceState);
        }

        mNewBtn.setEnabled(mNewBtnEnable);
        if (!mNewBtnEnable) {
            // The disabled button is also dimmed to half opacity.
            mNewBtn.setAlpha(0.5f);
        }

        initWebView();
        // Built only by the first instance because the map is static; later instances reuse it.
        if (mTipMap == null) {
            mTipMap = new HashMap<String, String>();
            synchronized (mTipMap) {
                mTipMap.put(new DInteMethod().getLabel(), getResources()
                        .getString(R.string.tip_ninte));
                mTipMap.put(new IntegrateMethod().getLabel(), getResources()
                        .getString(R.string.tip_integrate));
                mTipMap.put(new DiffMethod().getLabel(), getResources().getString(
                        R.string.tip_diff));
                mTipMap.put(new SolveMethod().getLabel(), getResources()
                        .getString(R.string.tip_solve));
                mTipMap.put(new Solve2Method().getLabel(), getResources()
                        .getString(R.string.tip_setsolve));
            }
        }
        // Clears the height and response left by a previous result so they cannot leak into this
        // one; with the height at -1, processLoadFinish stays inactive until dismissLoadingDialog
        // reports a new height.
        mWebViewHeight = -1;
        mProcStr = null;
        if (mProcessTip != null) {
            mProcessTip.setVisibility(View.GONE);
        }
        // The process is fetched only when the setting allows it; any earlier fetch is cancelled
        // first, so at most one task is referenced.
        if (SettingParams.getProcessVisibility()) {
            cancelTasks();
            gettingProcessTask = new ServerAsyncTask();
            // 设置工具栏返回键点击
            if (mActionBarToolbar != null) {
                // The toolbar's back arrow also cancels the fetch before closing, as the hardware
                // back key does.
                mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        cancelTasks();
                        finish();
                    }
                });
            }

            gettingProcessTask.execute();
        }
    }

    /**
     * cancel(true) may interrupt the network call, and a cancelled task skips showGotProcess in
     * onPostExecute; any error while cancelling is only printed.
     */
    protected void cancelTasks() {
        try {
            if (gettingProcessTask != null) {
                gettingProcessTask.cancel(true);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void setListeners() {
        mResumeBtn.setOnClickListener(this);
        mClearBtn.setOnClickListener(this);
        mNewBtn.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Cancels the fetch before the screen finishes, then records the back event with the
        // result.
        cancelTasks();
        super.onBackPressed();
        Stats.doActionEvent("physical_back_click",
                mResult);
    }

    @Override
    protected void onDestroy() {
        try {
            // Detaches the web view, which may be cached and reused by the next result screen;
            // initWebView also removes it from any old parent before adding it.
            mWebViewContainer.removeAllViews();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Every button finishes with RESULT_OK; NEW also hands mResult back so the caller can
        // reuse it as a new formula.
        Intent resultIntent = new Intent();
        switch (v.getId()) {
            case R.id.btn_resume:
                resultIntent.putExtra(BUNDLE_BACK_CMD, RESUME);
                Stats.doActionEvent("back_click",
                        mResult);
                break;
            case R.id.btn_clear:
                resultIntent.putExtra(BUNDLE_BACK_CMD, CLEAR);
                Stats.doActionEvent("delete_click",
                        mResult);
                break;
            case R.id.btn_new:
                resultIntent.putExtra(BUNDLE_BACK_CMD, NEW);
                resultIntent.putExtra(BUNDLE_BACK_FORMULA, mResult);
                Stats.doActionEvent("reuse_click",
                        mResult);
                break;
        }
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private boolean usecapturePicture = false;

    /**
     * In the picture path the bitmap is twice the given height; in the other path it is the view's
     * width by the given height and is drawn by CustomWebView.capture. Returns null if bitmap
     * creation failed.
     */
    private Bitmap captureWebView(CustomWebView webView, int webViewRealHeight) {
        Bitmap bmp = null;
        try {
            if (usecapturePicture) {
                webView.invalidate();
                Picture snapShot = webView.capturePicture();
                int width = snapShot.getWidth();
                bmp = Bitmap.createBitmap(width, webViewRealHeight * 2, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                snapShot.draw(canvas);
            } else {
                int width = webView.getWidth();
                bmp = Bitmap.createBitmap(width, webViewRealHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                webView.capture(canvas);
            }
            Log.d("capture", "usecapturePicture = " + usecapturePicture + ", tosave=");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return bmp;
    }

    private String getShareUrl() {
        String url = null;
        String host = getResources().getString(R.string.process_share_server_host);
        try {
            StringBuilder data = new StringBuilder();

            data.append("imei");
            data.append("=");
            data.append(Env.agent().imei());

            data.append("&expression");
            data.append("=");
            data.append(URLEncoder.encode(mFormulaSymja, "UTF-8"));

            URL u = new URL("http://" + host + "/api/share?method=process");

            HttpUtils httpUtil = new HttpUtils();
            String resStr = httpUtil.connectForString(u, data);
            // the link runs from its "http" up to the last quote of the response
            int pos = resStr.indexOf("http");
            int endPos = resStr.lastIndexOf('"');
            url = resStr.substring(pos, endPos);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return url;
    }

    /**
     * Runs on the background task's thread. The body carries the device id, the precision setting
     * and the URL-encoded expression. On success the response is both returned and stored in
     * mProcStr. On failure mProcStr gets an error message while null is returned, so
     * showGotProcess(String) shows the failure tip.
     */
    private String gettingProcess() {
        String resStr = null;
        String host = getResources().getString(R.string.process_server_host);
        try {
            StringBuilder data = new StringBuilder();

            data.append("imei");
            data.append("=");
            data.append(Env.agent().imei());
            data.append("&");
            data.append("precision");
            data.append("=");
            data.append(SettingParams.getPrecision());

            data.append("&");
            data.append("inputExpression");
            data.append("=");
            data.append(URLEncoder.encode(mFormulaSymja, "UTF-8"));

            URL u = new URL("http://" + host + "/api/symja/process?method=calculate");

            HttpUtils httpUtil = new HttpUtils();
            resStr = httpUtil.connectForString(u, data);
            mProcStr = resStr;
        } catch (Throwable t) {
            mProcStr = new String("{\"message\":\"Error:" + t + "\"}");
        }
        return resStr;
    }

    @Deprecated
    private void getProcess() {
        gettingProcess();
        final String resStr = mProcStr;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mWebView.callJavaScript("window.__Result.setProcess", resStr);
            }
        });
    }

    /**
     * Maps the font size setting onto three web text sizes; an unmatched value leaves the current
     * size unchanged.
     */
    private void setWebViewFontSize() {
        if (mWebView != null) {
            String fontSize = SettingParams.getFontSize();
            if (fontSize.equals(getString(R.string.font_size_big))) {
                mWebView.getSettings().setTextSize(WebSettings.TextSize.LARGER);
            } else if (fontSize.equals(getString(R.string.font_size_mid))) {
                mWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
            } else if (fontSize.equals(getString(R.string.font_size_sm))) {
                mWebView.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {

        try {

            mWebView = MainActivity.CACHE_RESULT_WEB_VIEW;
            if (mWebView == null) {
                Log.d("result", "new webview");
                mWebView = new CustomWebView(this);
                mWebView.setVisibility(View.INVISIBLE);
                mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                // 允许使用js
                mWebView.getSettings().setJavaScriptEnabled(true);
                // 给js暴露一个接口

                mWebView.addJavascriptInterface(this, InjectConsts.CALC_RESULT_INJECTOR);

                mWebView.loadUrl("file:///android_asset/edit/Mathbot Result.html");
                // A new view shows the loading dialog with no delay; a cached view uses the
                // configured delay.
                onShowLoadingDialog(0, onCancel);
                mWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        CalculatorResultActivity.this.showResult(mFormulaLatex, mMethodLabel,
                                mResult);
                    }
                });
            } else {
                mWebView.setVisibility(View.INVISIBLE);
                mWebView.addJavascriptInterface(this, InjectConsts.CALC_RESULT_INJECTOR);
                onShowLoadingDialog(getResources().getInteger(R.integer.LoadingDialogDelay),
                        onCancel);
                // A view can have only one parent, so the cached view is taken out of its old
                // container before addView below.
                if (mWebView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mWebView.getParent()).removeView(mWebView);
                }
                // The page binds the new bridge object only when it loads again, so it is
                // reloaded and shows the result once loaded.
                mWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        CalculatorResultActivity.this.showResult(mFormulaLatex, mMethodLabel,
                                mResult);
                    }
                });
                mWebView.reload();
            }
            mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            setWebViewFontSize();
            mWebViewContainer.addView(mWebView, 0);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @JavascriptInterface
    public void processLoadFinish(int h) {
        Log.d("result", "processLoadFinish, new h=" + h + ", mWebViewHeight=" + mWebViewHeight);
        if (mWebViewHeight >= 0) {
            final int newH = h * getResources().getDimensionPixelSize(R.dimen.dp_unit);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mProcessTip != null) {
                        if (newH > mWebViewHeight
                                + getResources().getInteger(R.integer.TooSmallProcessHeight)) {
                            mWebViewHeight = newH;
                            mProcessTip.setVisibility(View.GONE);
                        } else {
                            mProcessTipText.setText(R.string.process_fail_tip);
                        }
                    }
                }
            });
            prepareImgTxtChooserDialog(mShareType);
        }
    }

    @JavascriptInterface
    public void dismissLoadingDialog(final int h) {
        mWebViewHeight = h * getResources().getDimensionPixelSize(R.dimen.dp_unit);
        Log.d("result", "FE dismissLoadingDialog: h = " + h);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    mWebView.setVisibility(View.VISIBLE);
                    MainActivity.CACHE_RESULT_WEB_VIEW = mWebView;
                    onDismissLoadingDialog();
                    // Only while a fetch is still pending does the process tip fill the space
                    // below the result; for a 1200 px container and a 500 px result, the tip gets
                    // 700 px.
                    if (gettingProcessTask != null && mProcessTip != null) {
                        // 处理过程提示铺满结果下方的剩余空间
                        final android.view.ViewGroup.LayoutParams param = mProcessTip
                                .getLayoutParams();
                        int height = mWebViewContainer.getHeight() - mWebViewHeight;
                        param.height = height;
                        mProcessTip.setLayoutParams(param);

                        // The tip is made visible only when the caller said this result has a
                        // process.
                        if (mHasProcess) {
                            mProcessTip.setVisibility(View.VISIBLE);
                        }
                        Log.d("result", "CACHE_RESULT_WEB_VIEW loaded");
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    /**
     * Cancelling the loading dialog reveals the web view even if the page has not reported its
     * height.
     */
    DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            Log.d("result", "cancle");
            if (mWebView != null) {
                mWebView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * doInBackground runs the network request off the UI thread; onPostExecute runs on the UI
     * thread and is skipped once the task is cancelled.
     */
    private class ServerAsyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            return gettingProcess();
        }

        @Override
        protected void onPostExecute(String result) {
            if (!this.isCancelled()) {
                showGotProcess(result);
            }

        }
    }

    /**
     * Clearing the task reference stops dismissLoadingDialog from resizing the tip. A null
     * response, or one without the substring "type", counts as failure; otherwise the raw response
     * text is passed to the page unchanged.
     */
    protected void showGotProcess(final String procStr) {
        gettingProcessTask = null;
        if (procStr == null || !procStr.contains("type")) {
            if (mProcessTip != null) {
                mProcessTipText.setText(R.string.process_fail_tip);
            }
        } else {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mProcessTip != null) {
                        mProcessTip.setVisibility(View.VISIBLE);
                    }
                    Log.d("result", "window.__Result.setProcess(" + procStr + ")");
                    mWebView.callJavaScript("window.__Result.setProcess", procStr);
                }
            });
        }
    }

    /**
     * Same as the other overload, but uses the shared mProcStr; the runnable reads that field
     * again when it runs, so it sends the value present at that moment.
     */
    protected void showGotProcess() {
        gettingProcessTask = null;
        if (mProcStr == null || !mProcStr.contains("type")) {
            if (mProcessTip != null) {
                mProcessTipText.setText(R.string.process_fail_tip);
            }
        } else {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mProcessTip != null) {
                        mProcessTip.setVisibility(View.VISIBLE);
                    }
                    String result = mProcStr;
                    Log.d("result", "window.__Result.setProcess(" + mProcStr + ")");
                    mWebView.callJavaScript("window.__Result.setProcess", result);
                }
            });
        }
    }

    /**
     * Runs from onPageFinished. The view is hidden again until the page reports its height. The
     * tip is the caller's extra tip, otherwise the map entry for the label, otherwise empty.
     */
    public void showResult(String formulaLaTex, String label, String result) {
        mWebView.callJavaScript("window.__Result.closeTip");
        mWebView.setVisibility(View.INVISIBLE);
        String tFormula = StringUtils.replaceFunctionBracket(formulaLaTex);
        String tResult = StringUtils.replaceFunctionBracket(result);
        String tip = mFormulaExtraTip;
        if (tip == null) {
            tip = mTipMap.get(label);
        }
        if (tip == null) {
            tip = new String();
        }
        // A result containing ",i " or " i ", such as "2 i + 1", gets the complex-number note
        // appended after an HTML line break.
        if (result.contains(",i ") || result.contains(" i ")) {
            tip += "<br>式中" + getResources().getString(R.string.tip_complexNumber);
        }

        mWebView.callJavaScript("window.__Result.setProcess");
        mWebView.callJavaScript("window.__Result.setResult", tFormula,
                label + mMethodLabelRareInfo, tResult, tip);
    }

    /**
     * Called by the page; shows its text as a toast and records which formula and method it came
     * from.
     */
    @JavascriptInterface
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        Stats.doActionEvent("tips_wantmore",
                mFormulaLatex + " " + mMethodLabel);
    }

    @JavascriptInterface
    @Deprecated
    public void showProcess() {
        Log.w("result", "should not call!");
    }

    @JavascriptInterface
    public void tipStatusChanged(final boolean stat) {
        if (mProcessTip != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mProcessTip.setVisibility(View.GONE);
                }
            });
        }
        Log.d("tips_click", mFormulaLatex + " " + mMethodLabel + " "
                + (stat ? "open" : "close"));
        Stats.doActionEvent("tips_click",
                mFormulaLatex + " " + mMethodLabel + " " + (stat ? "open" : "close"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared first so the share item is not added twice when the menu is rebuilt.
        menu.clear();
        getMenuInflater().inflate(R.menu.bar_share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;
        final Intent intent = new Intent(Intent.ACTION_SEND);
        switch (item.getItemId()) {
            // 响应返回键
            case android.R.id.home:
                onBackPressed();
                bRet = super.onOptionsItemSelected(item);
                break;
            case R.id.action_share:
                // The share link is fetched on a worker thread; the dialog text is set and the
                // base run is called only when a link came back.
                ThreadWithFinish thread = new ThreadWithFinish(null, null) {
                    public void run() {
                        String shareText = getShareUrl();
                        Log.d("share", "extra ready " + shareText + " : " + intent);
                        if (shareText != null) {
                            mShareChooserDlg.setText(mSharePrefix + " " + shareText);
                            super.run();
                        }
                    }
                };
                // Makes sure the dialog exists before setInfo; it is shown before the thread
                // starts, so the fetch runs while the dialog is open.
                getImgTxtChooserDialog(mShareType);
                mShareChooserDlg.setInfo(this, "_result" + mMethodLabel, mFormulaSymja, null,
                        thread);
                mShareChooserDlg.show();
                thread.start();
                break;
            default:
                bRet = super.onOptionsItemSelected(item);
                break;
        }
        return bRet;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes exactly the keys readBundle reads, so initControls can rebuild the screen from a
     * saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putString(BundleConsts.BUNDLE_SYMJA_EXTRATIP, mFormulaExtraTip);
        bundle.putString(BundleConsts.BUNDLE_SYMJA_LATEX, mFormulaLatex);
        bundle.putString(BundleConsts.BUNDLE_SYMJA_FORMAT, mFormulaSymja);
        bundle.putString(BundleConsts.BUNDLE_METHOD_LABEL, mMethodLabel);
        bundle.putString(BundleConsts.BUNDLE_RESULT, mResult);
        boolean needFutherCalcul = mNewBtnEnable;
        bundle.putBoolean(CalculatorResultActivity.BUNDLE_BTN_NEW_ENABLE, needFutherCalcul);
        bundle.putBoolean(CalculatorResultActivity.BUNDLE_HAS_PROCESS, mHasProcess);
        Log.d("result", "onSaveInstanceState");
        super.onSaveInstanceState(bundle);
    }

    /**
     * The Thread object is only used as a Runnable posted to the UI thread and is never started;
     * the dialog is built there because it is a view object.
     */
    public Thread prepareImgTxtChooserDialog(final String type) {
        Thread doer = new Thread(new Runnable() {
            @Override
            public void run() {
                mShareChooserDlg = new ImgTxtChooserDialog(CalculatorResultActivity.this, type);
                mShareChooserDlg.setFailText(getResources().getString(R.string.share_fail_no_net));
            }
        });
        runOnUiThread(doer);
        return doer;
    }

    /**
     * When called on the UI thread, runOnUiThread runs the FutureTask at once, and the nested post
     * inside prepareImgTxtChooserDialog also runs at once, so the dialog exists by the time this
     * returns.
     */
    public ImgTxtChooserDialog getImgTxtChooserDialog(final String type) {
        if (mShareChooserDlg == null) {
            FutureTask<Thread> doer = new FutureTask<Thread>(new Callable<Thread>() {
                @Override
                public Thread call() {
                    return prepareImgTxtChooserDialog(type);
                }
            });
            runOnUiThread(doer);
            try {
                doer.get();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return mShareChooserDlg;
    }
}
