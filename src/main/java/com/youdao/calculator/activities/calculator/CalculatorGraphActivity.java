/*
 * Draws one or more formulas, received as LaTeX and Symja text in the launch extras or saved
 * state, on a pannable graph made of a ScaleGraphView, rings of axis label views and intersection
 * markers, all inside one FrameLayout. A local HTML legend runs in a WebView and talks back
 * through onLegendComplete and onClickLegend. initControls builds the axis labels, loads the
 * legend and calls setLegend once the page is ready; setLegend pushes the colour string and runs
 * the axis wrap pass. Redraw requests are posted to MainThreadHandler messages and run on the UI
 * thread. Because label views are reused in a ring, examineAxisVisibility keeps them inside the
 * ideal region by moving labels that drift out to the opposite end.
 */
package com.youdao.calculator.activities.calculator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.youdao.calculator.R;
import com.youdao.calculator.activities.base.BaseActivity;
import com.youdao.calculator.annotation.ViewId;
import com.youdao.calculator.constant.BundleConsts;
import com.youdao.calculator.constant.Consts;
import com.youdao.calculator.constant.InjectConsts;
import com.youdao.calculator.utils.DeviceUtils;
import com.youdao.calculator.utils.Stats;
import com.youdao.calculator.utils.ThreadWithFinish;
import com.youdao.calculator.utils.ViewArray;
import com.youdao.calculator.view.AxisLabelView;
import com.youdao.calculator.view.CustomWebView;
import com.youdao.calculator.view.ImgTxtChooserDialog;
import com.youdao.calculator.view.IntersectionView;
import com.youdao.calculator.view.ScaleGraphView;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Shared state: mAxises owns the label views and their units, mGraphStat and mGraphValid feed the
 * legend, and mCannotDraw latches the failure tip.
 */
public class CalculatorGraphActivity extends BaseActivity {

    public static final int REQUEST_CODE = 1023;
    /**
     * Message codes for MainThreadHandler: MSG_INVALIDATE drops queued duplicates and then
     * redraws, MSG_FORCE_INVALIDATE redraws without dropping anything, and MSG_EXAM_AXIS reruns
     * the axis wrap pass.
     */
    private static final int MSG_INVALIDATE = 0x01;
    private static final int MSG_FORCE_INVALIDATE = 0x02;
    private static final int MSG_EXAM_AXIS = 0x03;
    @ViewId(R.id.toolbar_actionbar)
    private Toolbar mToolbar;
    @ViewId(R.id.ll_wholegraph)
    private ScaleGraphView mScaleView;
    @ViewId(R.id.ll_graph_intersect_info)
    private View mIntersectInfoView;
    @ViewId(R.id.ll_graph_intersect_highlight)
    private View mIntersectHighlight;
    @ViewId(R.id.ll_graph_warn_tip)
    private TextView mWarnTipTextView;
    @ViewId(R.id.fl_graph_viewgroup)
    private FrameLayout mViewContainer;
    /**
     * Legend WebView, created in initControls, so it is null until that runs.
     */
    private CustomWebView mFunctionView;
    // for Intersect tabView
    private boolean IntersectInfoViewShown = false;
    /**
     * Set true by setLegend; the shown code reads it only in a log line.
     */
    private boolean mFunctionViewReady = false;
    /**
     * Set true on the UI thread by setFailTextView(true) and never cleared here; once set, the
     * zoom tip stops updating and mayCanDraw returns false.
     */
    private boolean mCannotDraw = false;
    public Axises mAxises = new Axises();
    /**
     * invalidateAllViews delays the redraw when more than this many graph threads are still
     * running after cleanup.
     */
    int tooManyThreads = 2;
    private String mFormulaLatex = null;
    private String mFormulaSymja = null;
    /**
     * Per-function hidden flag, indexed by drawn-function order (funcCnt in getFunctionColorStr);
     * true means hidden, so canShow returns its negation.
     */
    boolean[] mGraphStat = new boolean[mMaxFuncNum];
    /**
     * Indexed by formula position counted from the last LaTeX line, as getFunctionColorStr walks
     * them, so at most 10 formulas are checked.
     */
    boolean[] mGraphValid = new boolean[10];// formulas max number is 10
    boolean notDebug = true;
    /**
     * One function slot per available colour; this bounds mGraphStat and the legend entry count.
     */
    public static final int mMaxFuncNum = ScaleGraphView.mColors.length;

    /**
     * On the first successful call, removes the info view and re-adds it with the same params.
     * This puts it last in the FrameLayout, so it draws above the others, and pins it at the
     * top-left. If this throws, the flag stays false and the next call tries again. The view is
     * returned either way.
     */
    public View getIntersectInfoView() {
        if (!IntersectInfoViewShown) {
            try {
                ViewGroup.LayoutParams layoutParams = mIntersectInfoView.getLayoutParams();
                mViewContainer.removeView(mIntersectInfoView);
                mViewContainer.addView(mIntersectInfoView, layoutParams);
                mIntersectInfoView.setTop(0);
                mIntersectInfoView.setLeft(0);
                IntersectInfoViewShown = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return mIntersectInfoView;
    }

    public View getIntersectHighLight() {
        return mIntersectHighlight;
    }

    public void hideIntersectInfoView() {
        mIntersectInfoView.setVisibility(View.GONE);
        mIntersectHighlight.setVisibility(View.GONE);
    }

    public boolean mayCanDraw() {
        return !mCannotDraw;
    }

    public void checkIfSetFunctionView() {
        Log.d("graph", "checkIfSetFunctionView, mFunctionViewReady=" + mFunctionViewReady);
        String para = getFunctionColorStr();
        mFunctionView.callJavaScript("window.__Legend.setFormulaColor", para);
    }

    /**
     * Called by the legend page with its content size, on the WebView's bridge thread rather than
     * the UI thread. It scales the size to pixels and resizes the legend on the UI thread, then
     * re-examines the axes.
     */
    @JavascriptInterface
    public void onLegendComplete(int width, int height) {
        Log.d("graph", "onLegendComplete: " + width + ", " + height);
        // A copy, so the view's live params change only on the UI thread below.
        ViewGroup.LayoutParams layout = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) mFunctionView.getLayoutParams());
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        disp.getMetrics(dm);
        // Truncated to an int. For example, if dp_unit resolves to 3 px at density 3, then 3*3/3
        // gives 3, so a 100x40 legend becomes 300 plus legendWidthAdjust wide and 120 high.
        int ratio = (int) ((float) getResources().getDimensionPixelSize(R.dimen.dp_unit) * 3f / dm.density);
        layout.width = width * ratio + getResources().getInteger(R.integer.legendWidthAdjust);
        layout.height = height * ratio;
        Log.d("graph", "legend ratio = " + ratio + ", width = " + width + ", height = " + height);
        final ViewGroup.LayoutParams newLayout = layout;
        // Layout params can only be applied on the UI thread; any failure there is logged and
        // swallowed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mFunctionView.setLayoutParams(newLayout);
                    examineAxisVisibility();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
}

    /**
     * The early return avoids posting work once drawing has failed. The UI block checks
     * mCannotDraw again because setFailTextView may latch it between posting and running. Both
     * blocks lock mWarnTipTextView, so a later zoom tip can never overwrite the failure text.
     */
    public synchronized void setWarnTextView(final boolean needZoomTip) {
        if(mCannotDraw)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mWarnTipTextView) {
                    if(!mCannotDraw) {
                        if (needZoomTip) {
                            mWarnTipTextView.setText(getResources().getString(R.string.toast_graph_notprecise));
                            mWarnTipTextView.setVisibility(View.VISIBLE);
                        } else
                            mWarnTipTextView.setVisibility(View.GONE);
                    }
                }
            }
        });

    }

    /**
     * show=true latches mCannotDraw and shows the failure text; show=false only hides the text and
     * leaves the flag set.
     */
    public synchronized void setFailTextView(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mWarnTipTextView) {
                    if (show) {
                        mCannotDraw = true;
                        mWarnTipTextView.setText(getResources().getString(R.string.toast_graph_cannotdraw));
                        mWarnTipTextView.setVisibility(View.VISIBLE);
                    } else
                        mWarnTipTextView.setVisibility(View.GONE);
                }
            }
        });

    }

    public FrameLayout getViewContainer() {
        return mViewContainer;
    }

    /**
     * Builds a hidden marker at graph coordinates (x, y). Only fixed markers are attached to the
     * container and tracked in fixedIntersects, so setInsectsAxisInfo refreshes them. Non-fixed
     * ones are returned unattached for the caller to place. Returns null if construction fails.
     */
    public IntersectionView addIntersect(float x, float y, boolean isFix, String extraInfo) {
        IntersectionView view = null;
        try {
            view = new IntersectionView(this);
            view.setmCoord(0, x);
            view.setmCoord(1, y);
            view.setVisibility(View.GONE);
            view.setExtraInfo(extraInfo);
            if (isFix) {
                mViewContainer.addView(view);
                mAxises.fixedIntersects.add(view);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            view = null;
        }
        return view;
    }

    public void initAxises() {
        int width = DeviceUtils.getWindowWidth(this);
        int height = DeviceUtils.getWindowHeight(null);
        mAxises.init(width, height);
    }

    /**
     * Maps a direction to the index used by every Axises array: X gives 0, Y gives 1.
     */
    public static int AxisDirect2int(AxisLabelView.AxisDirect d) {
        switch (d) {
            case X:
                return Axises.X;
            case Y:
                return Axises.Y;
            default:
                return -1;
        }
    }

    /**
     * Any value other than 0 yields Y; Axises.init relies on 1 - d to get the perpendicular
     * direction.
     */
    public static AxisLabelView.AxisDirect int2AxisDirect(int d) {
        switch (d) {
            case Axises.X:
                return AxisLabelView.AxisDirect.X;
            case Axises.Y:
                return AxisLabelView.AxisDirect.Y;
            default:
                return AxisLabelView.AxisDirect.Y;
        }
    }

    public float getIdealPosUnit() {
        return mAxises.idealPosUnit;
    }

    public float getIdealPosMin(int d) {
        return mAxises.idealPosMin[d];
    }

    public float getIdealPosMax(int d) {
        return mAxises.idealPosMax[d];
    }

    public int getAxisCnt(AxisLabelView.AxisDirect d) {
        return mAxises.getCnt(d);
    }

    public int getMinAxisIdx(AxisLabelView.AxisDirect d) {
        return mAxises.getMinIdx(d);
    }

    public void setMinAxisIdx(AxisLabelView.AxisDirect d, int i) {
        mAxises.setMinIdx(i, d);
    }

    public void adjustMinAxisIdx(AxisLabelView.AxisDirect d) {
        mAxises.adjustMinIdx(d);
    }

    public AxisLabelView getAxisAt(AxisLabelView.AxisDirect d, int i) {
        return mAxises.getAxisAt(d, i);
    }

    /**
     * Returns the i-th label counted from the one with the smallest position. getRealIdx wraps the
     * index, so the slots behave as a ring sorted by position.
     */
    public AxisLabelView getSortedAxisAt(AxisLabelView.AxisDirect d, int i) {
        return mAxises.getAxisAt(d, getMinAxisIdx(d) + i);
    }

    public Float getPosUnit(AxisLabelView.AxisDirect d) throws Exception {
        return mAxises.mPosUnit[AxisDirect2int(d)];
    }

    /**
     * Takes the gap between the two middle labels as the new pixel unit, then re-spaces the other
     * labels outward from them. For example, with 8 labels mid is 4, so the unit is pos(4)-pos(3),
     * labels 2..0 step down from pos(3) and labels 5..7 step up from pos(4). With fewer than two
     * labels nothing changes.
     */
    public void refreshPosUnit(AxisLabelView.AxisDirect d) {
        int cnt = getAxisCnt(d);
        if (cnt > 1) {
            float curPos;
            int mid = cnt / 2, t;
            mAxises.mPosUnit[AxisDirect2int(d)] = getSortedAxisAt(d, mid).getPos(d) - getSortedAxisAt(d, mid - 1).getPos(d);
            curPos = getSortedAxisAt(d, mid - 1).getPos(d);
            for (t = mid - 2; t >= 0; t--) {
                curPos -= mAxises.mPosUnit[AxisDirect2int(d)];
                getSortedAxisAt(d, t).setPos(d, curPos);
            }
            curPos = getSortedAxisAt(d, mid).getPos(d);
            for (t = mid + 1; t < cnt; t++) {
                curPos += mAxises.mPosUnit[AxisDirect2int(d)];
                getSortedAxisAt(d, t).setPos(d, curPos);
            }
        }
    }

    /**
     * Divides the stored unit in place and returns the new value; for example, unit 2 with scale 4
     * becomes 0.5.
     */
    public Float scaleLabelUnit(AxisLabelView.AxisDirect d, float scale) throws Exception {
        return mAxises.mLabelUnit[AxisDirect2int(d)] /= scale;
    }

    public void zoomLabelUnit(float times) {
        mAxises.mLabelUnit[Axises.X] *= times;
        mAxises.mLabelUnit[Axises.Y] *= times;
    }

    public void setLabelMin(AxisLabelView.AxisDirect d, float l) {
        mAxises.mLabelMin[AxisDirect2int(d)] = l;
    }

    public void setLabelMin(float x, float y) {
        mAxises.mLabelMin[Axises.X] = x;
        mAxises.mLabelMin[Axises.Y] = y;
    }

    public void setLabelUnit(float x, float y) {
        mAxises.mLabelUnit[Axises.X] = x;
        mAxises.mLabelUnit[Axises.Y] = y;
    }

    public Float getLabelUnit(AxisLabelView.AxisDirect d) throws Exception {
        return mAxises.mLabelUnit[AxisDirect2int(d)];
    }

    /**
     * Keeps the named arrays and mAxisArrays pointing at the same array, since getAxisAt reads
     * only mAxisArrays; mAxiscnt is not changed here.
     */
    public void setAxisArray(AxisLabelView.AxisDirect d, AxisLabelView[] newarray) {
        switch (d) {
            case X:
                mAxises.mAxisXs = mAxises.mAxisArrays[Axises.X] = newarray;
                break;
            case Y:
                mAxises.mAxisYs = mAxises.mAxisArrays[Axises.Y] = newarray;
                break;
        }
    }

    public AxisLabelView[] getAxisArray(int di) {
        return mAxises.mAxisArrays[di];
    }

    public AxisLabelView[] getAxisArray(AxisLabelView.AxisDirect d) throws Exception {
        return getAxisArray(AxisDirect2int(d));
    }

    /**
     * Wraps both axes first, then schedules a redraw so the moved labels are painted.
     */
    public void examineAxisVisibility() throws Exception {
        examineAxisVisibility(AxisLabelView.AxisDirect.X);
        examineAxisVisibility(AxisLabelView.AxisDirect.Y);
        invalidateAllViews();
    }

    /**
     * Runs on the UI thread from MainThreadHandler. It refreshes the axis labels and the
     * container, keeps the legend background transparent, then re-centres, redraws and re-places
     * intersections on the graph view. Errors are logged and swallowed.
     */
    protected void invalidateRun() {
        try {
            Log.d("graph", "act.invalidateAllViews");
            mAxises.invalidate();
            mViewContainer.invalidate();
            mFunctionView.setBackgroundColor(Color.TRANSPARENT);
            {
                mScaleView.moveZero(this);
                mScaleView.invalidate();
                mScaleView.showIntersects();
            }
            Log.d("graph", "act.invalidateAllViews done");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the count returned by clearFinishedThreadAndCalSize. If more than tooManyThreads
     * remain, it waits InvalidateGraphDelay. Because handling MSG_INVALIDATE removes queued
     * duplicates, a burst of calls collapses into one redraw.
     */
    public void invalidateAllViews() {
        int delay = 0;
        if (mScaleView.clearFinishedThreadAndCalSize() > tooManyThreads) {
            // sleep a while if many threads running
            delay = getResources().getInteger(R.integer.InvalidateGraphDelay);
            Log.d("graph", "act.invalidateAllViews, but there are threads running, wait for " + delay);
        }
        mMainHandler.sendEmptyMessageDelayed(MSG_INVALIDATE, delay);
    }

    public void invalidateAllViews(long delay) {
        mMainHandler.sendEmptyMessageDelayed(MSG_INVALIDATE, delay);
    }

    /**
     * MSG_FORCE_INVALIDATE skips the duplicate removal, so every forced request leads to its own
     * redraw.
     */
    public void forceInvalidateAllViews(long delay) {
        Log.d("graph", "forceInvalidateAllViews " + delay);
        mMainHandler.sendEmptyMessageDelayed(MSG_FORCE_INVALIDATE, delay);
    }

    public void postExamineAxisVisibility(long delay) {
        Log.d("graph", "postExamineAxisVisibility " + delay);
        mMainHandler.sendEmptyMessageDelayed(MSG_EXAM_AXIS, delay);
    }

    /**
     * Walks the sorted labels. Any gap from the previous label outside 0.8 to 1.2 times the label
     * unit is logged and relabelled as previous plus unit. For example, with unit 2, labels -4,
     * -2, 3 have a gap of 5, so the 3 becomes 0. All errors are swallowed.
     */
    public void printAxisDebug(AxisLabelView.AxisDirect d, int start) {
        try {
            for (int i = 1; i < getAxisCnt(d); i++) {
                AxisLabelView tv = getSortedAxisAt(d, i);
                float diff = tv.getLabel() - getSortedAxisAt(d, i - 1).getLabel();
                if ((Math.abs(diff) > Math.abs(getLabelUnit(d)) * 1.2f) || (Math.abs(diff) < Math.abs(getLabelUnit(d)) * 0.8f)) {
                    Log.w("graph",
                            "axis " + d + " : min=" + getMinAxisIdx(d) + " BUG " + i + " : d=" + diff +
                                    ", l=" + tv.getLabel() + ", p=" + tv.getPos(d) + ", while unit should be " + getLabelUnit(d));
                    // adjust label
                    tv.setText(getSortedAxisAt(d, i - 1).getLabel() + getLabelUnit(d));
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Wraps labels that left [idealPosMin, idealPosMax]. adjust is the ring's full span in pixels
     * and labelAdjust its span in label values. For example, with 8 labels 150 px apart, adjust is
     * 1200. With labelUnit 2 and max 1080, a label at 1210 reading 10 moves to 10 and reads
     * 10-16=-6.
     */
    public synchronized void examineAxisVisibility(AxisLabelView.AxisDirect d) throws Exception {
        int i, di = AxisDirect2int(d);
        double adjust = getAxisCnt(d) * getPosUnit(d);
        Float labelAdjust = getAxisCnt(d) * getLabelUnit(d);
        printAxisDebug(d, 0);
        // stat=1 : show smaller x/y labels; stat=0 : just in ideal region; stat=-1 : show bigger x/y labels;
        int stat = 1;
        // Walks from the largest position down, so the stat state machine moves one way: past max,
        // inside, then below min.
        for (i = getAxisCnt(d) - 1; i >= 0; --i)
        {
            // adjust pos
            boolean hide = false;
            AxisLabelView tv = getSortedAxisAt(d, i);
            float xy = tv.getPos(d), xyLabel = tv.getLabel();
            switch (stat) {
                default:
                    break;
                case 1: {
                    // Labels past the maximum jump down one span and lose labelAdjust. If that
                    // lands below the minimum, the label is hidden instead. The first label inside
                    // the maximum ends this phase.
                    if (xy > getIdealPosMax(di)) {
                        xy -= adjust;
                        if (xy < getIdealPosMin(di)) {
                            hide = true;
                        } else {
                            tv.setText(xyLabel - labelAdjust);
                        }
                    } else {
                        stat--;
                    }
                    break;
                }
                case 0: {
                    // Labels at or above the minimum stay in place. The first one below it moves
                    // stat to -1 and, through the fall-through, is wrapped upward in this same
                    // iteration.
                    if (xy >= getIdealPosMin(di)) {
                        break;
                    }
                    stat--;
                } //break;remove break so that begin checking next condition at once
                case -1: {
                    // Moves up one span and gains labelAdjust; if that passes the maximum, the
                    // label is hidden.
                    xy += adjust;
                    if (xy > getIdealPosMax(di)) {
                        hide = true;
                        break;
                    } else {
                        tv.setText(xyLabel + labelAdjust);
                    }
                }
            } // switch
            // Hidden labels keep their old position; only labels that stay visible are moved.
            if (hide) {
                tv.setVisibility(View.INVISIBLE);
            } else {
                tv.setPos(d, xy);
                tv.setVisibility(View.VISIBLE);
            }
        }
        // Wrapping changes which slot holds the smallest position, so the ring start is recomputed
        // before the middle label is read as the base.
        adjustMinAxisIdx(d);
        AxisLabelView tv = getSortedAxisAt(d, getAxisCnt(d) / 2);
        // The middle label's value and position become the reference IntersectionView uses to
        // convert between graph and pixel coordinates.
        mAxises.setInsectsAxisInfo(di, getPosUnit(d), getLabelUnit(d),
                tv.getLabel(), tv.getPos(d));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_calculator_gragh;
    }

    public String getSymjaFormula() {
        return mFormulaSymja;
    }

    @Override
    protected void readIntent() {
        Bundle bundle = getIntent().getExtras();
        readBundle(bundle);
        if (mAxises != null)
            mAxises.show();
    }

    /**
     * Clears the graph and reads both formula strings, defaulting to empty. It then stops the
     * graph worker threads, waiting for them, and lets them run again.
     */
    protected void readBundle(Bundle bundle) {
        mScaleView.clear();
        mFormulaLatex = bundle.getString(BundleConsts.BUNDLE_SYMJA_LATEX, "");
        mFormulaSymja = bundle.getString(BundleConsts.BUNDLE_SYMJA_FORMAT, "");
        mScaleView.stopAllThreadsAndWait();
        mScaleView.recoverAllThreads();
    }

    /**
     * Restores formulas from saved state, shows the loading dialog and builds the axis labels. The
     * legend WebView is created once; on later calls the existing view is re-added and setLegend
     * runs directly. The handler used by every delayed redraw method is created only at the end of
     * this method.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void initControls(Bundle savedInstanceState) {
        boolean hadBundle = savedInstanceState != null;
        Log.d("graph", "init graph, with savedInstanceState=" + savedInstanceState);
        if (hadBundle) {
            Log.d("graph", "size=" + (savedInstanceState != null ? savedInstanceState.size() : 0));
            readBundle(savedInstanceState);
        }
        onShowLoadingDialog(getResources().getInteger(R.integer.LoadingGraphDelay), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        initAxises();
        // The legend starts as a small square at the bottom-left until onLegendComplete resizes it
        // to its content.
        int initWidth = getResources().getDimensionPixelOffset(R.dimen.space_medium), initHeight = initWidth;
        int gravity = Gravity.BOTTOM | Gravity.LEFT;
        if (mFunctionView == null) {
            mFunctionView = new CustomWebView(this);
            mFunctionView.getSettings().setJavaScriptEnabled(true);
            String interfaceName = InjectConsts.GRAPH_INJECTOR;
            // Registers this activity under GRAPH_INJECTOR, so the page can call the
            // @JavascriptInterface methods onLegendComplete and onClickLegend.
            mFunctionView.addJavascriptInterface(this, interfaceName);
            String jsFile = "file:///android_asset/edit/Mathbot Legend.html";
            mFunctionView.loadUrl(jsFile);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(initWidth, initHeight,
                    gravity);
            mViewContainer.addView(mFunctionView, params);
            mScaleView.showIntersects();
            // The colour string is only pushed after the page finishes loading, because
            // window.__Legend must exist first.
            mFunctionView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    setLegend();
                }
            });
        } else {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(initWidth, initHeight,
                    gravity);
            mViewContainer.addView(mFunctionView, params);
            setLegend();
        }
        mMainHandler = new MainThreadHandler(this);

    }

    /**
     * Makes up to 5 attempts; each thrown failure sleeps 1 s on the calling thread before
     * retrying. A null colour string is not retried: it skips the JS call but still examines the
     * axes and ends the loop.
     */
    protected void setLegend() {
        int retry = 5;
        mFunctionViewReady = true;
        while (retry > 0) {
            try {
                // real set
                String para = getFunctionColorStr();
                if (para == null) {
                    Log.d("graph", "getFunctionColorStr failed");
                } else {
                    mFunctionView.callJavaScript("window.__Legend.setFormulaColor", para);
                }
                examineAxisVisibility();
                mScaleView.showIntersects();
                break;
            } catch (Throwable e) {
                e.printStackTrace();
                retry--;
                try {
                    Thread.sleep(1000);
                } catch (Throwable e1) {
                }
            }
        }
    }

    /**
     * Splits the LaTeX on literal "\newline" and walks the pieces from last to first, prefixing
     * "y=" to pieces without '='. Each valid piece becomes "formula$$" when hidden, or
     * "formula&#RRGGBB$$" otherwise. For "x^2\newline y=2x", "y=2x" comes first, then "y=x^2".
     * Returns null if the number of entries differs from the graph's function count.
     */
    protected String getFunctionColorStr() {
        String[] latexs = mFormulaLatex.split("\\\\newline");
        final int maxLatex = latexs.length - 1;
        StringBuilder sb = new StringBuilder();
        int funcCnt = 0;
        // Stops at the colour count, the last piece, or the 10 validity slots, whichever comes
        // first.
        for (int i = 0; funcCnt < mMaxFuncNum && i <= maxLatex && i < mGraphValid.length; ++i) {
            String tStr = latexs[maxLatex - i];
            if (!tStr.contains("=")) {
                tStr = "y=" + tStr;
            }
            if (mGraphValid[i]) {// only valid pre-processed formula can show legend
                // With a single formula (maxLatex 0), the hidden flag is ignored and the entry is
                // always coloured.
                if (mGraphStat[funcCnt] && maxLatex > 0) {
                    sb.append(String.format("%s$$", tStr));
                } else {
                    // Keeps the low 24 bits as RGB hex, e.g. color 0xFF3366CC gives "&#3366CC".
                    sb.append(String.format("%s&#%X$$", tStr, mScaleView.mColors[funcCnt] & 0x00FFFFFF));
                }
                ++funcCnt;
            }
        }
        Log.d("graph", "legend:\"" + sb + "\"");

        // After consider the graphs that can not be drawn, the funcCnt not equal to mScaleView.mFuncNum,
        // try other way
        if (funcCnt != getFuncNum())
            return null;
        return sb.toString();
    }

    public ScaleGraphView getGraphView() {
        return mScaleView;
    }

    public int getFuncNum() {
        return mScaleView.mFuncNum;
    }

    /**
     * Converts a tolerance in label units into per-axis graph tolerances. The Y unit is negated
     * because it is negative by default; for example, percision 0.1 with units 2 and -2 gives 0.2
     * on both axes. Any error returns false.
     */
    public boolean pointInOnGraph(float x, float y, int idx, float percision) {
        try {
            float xperc = percision * getLabelUnit(AxisLabelView.AxisDirect.X),
                    yperc = -percision * getLabelUnit(AxisLabelView.AxisDirect.Y);
            return mScaleView.pointInOnGraph(x, y, idx, xperc, yperc);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean canShow(int i) {
        return !mGraphStat[i];
    }

    /**
     * i counts formulas from the last LaTeX line, matching getFunctionColorStr, and must be below
     * 10.
     */
    public void setGraphValid(int i, boolean valid) {
        mGraphValid[i] = valid;
    }

    /**
     * Runs on the WebView bridge thread. id is used directly as the mGraphStat index, the same
     * order getFunctionColorStr emits entries in. It rebuilds the colour string here, pushes it on
     * the UI thread and redraws via postInvalidate, which works from any thread. An out-of-range
     * id is caught and logged.
     */
    @JavascriptInterface
    public void onClickLegend(int id) {
        Log.d("FECall", "onClickLegend calling: " + id);
        try {
            mGraphStat[id] = !mGraphStat[id];
            final String para = getFunctionColorStr();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFunctionView.callJavaScript("window.__Legend.setFormulaColor", para);
                }
            });
            Stats.doActionEvent("graph_clickhide", id + ":" + mGraphStat[id]);
            if (notDebug) {
                mScaleView.postInvalidate();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setListeners() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_share: {
                // Sharing snapshots the root view's drawing cache. A background thread writes the
                // image with app info to the temp file, and the base run is called only when that
                // save succeeds. The thread is handed to the chooser dialog before it starts.
                final File f = new File(Consts.TMP_FILE_NAME);
                Uri imageUri = Uri.fromFile(f);
                View view = getWindow().getDecorView().getRootView();
                if (view == null) {
                    view = mScaleView;
                }
                view.setDrawingCacheEnabled(true);
                final Bitmap bmp = view.getDrawingCache();
                ThreadWithFinish thread = new ThreadWithFinish(null, null) {
                    @Override
                    public void run() {
                        boolean res = saveCurrentImageWithAppInfo(bmp, f, mScaleView.getHeight());
                        Log.d("share", "extra ready " + res);
                        if (res) {
                            super.run();
                        }
                    }
                };
                ImgTxtChooserDialog shareChooserDlg = getImgTxtChooserDialog();
                shareChooserDlg.setInfo(this, "_graph", mFormulaSymja
                        , imageUri, thread);
                shareChooserDlg.show();
                thread.start();
                return true;
            }
            // No return here: after going back, control falls into default and returns the base
            // handler's result.
            case android.R.id.home: {
                onBackPressed();
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Stats.doActionEvent("physicalGraph_back_click", "graph");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
        getMenuInflater().inflate(R.menu.bar_share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Views are detached and the WebView destroyed before the base teardown.
     */
    @Override
    protected void onDestroy() {
        Log.d("graph_act", "onDestroy");
        mViewContainer.removeAllViews();
        mFunctionView.destroy();
        super.onDestroy();
    }

    /**
     * Saved formulas are read back by readBundle in initControls when the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putString(BundleConsts.BUNDLE_SYMJA_LATEX, mFormulaLatex);
        bundle.putString(BundleConsts.BUNDLE_SYMJA_FORMAT, mFormulaSymja);
        Log.d("graph", "onSaveInstanceState");
        super.onSaveInstanceState(bundle);
    }

    private MainThreadHandler mMainHandler;

    /**
     * Static, and holds the activity only weakly, so queued delayed messages don't keep a
     * destroyed activity reachable; messages that arrive after it is collected are dropped.
     */
    private static class MainThreadHandler extends Handler {

        static boolean needRemove = true;
        private final WeakReference<CalculatorGraphActivity> mContext;

        public MainThreadHandler(CalculatorGraphActivity activity) {
            // Bound to the main looper, so handleMessage runs on the UI thread whichever thread
            // created the handler.
            super(Looper.getMainLooper());
            mContext = new WeakReference<CalculatorGraphActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                CalculatorGraphActivity activity = mContext.get();
                if (activity != null) {
                    switch (msg.what) {
                        case MSG_INVALIDATE: {
                            // Drops every other pending MSG_INVALIDATE, then falls into the redraw
                            // case below.
                            if (needRemove) {
                                removeMessages(MSG_INVALIDATE);
                            }
                            Log.d("graph", "MSG_INVALIDATE removeMessages");
                        }// notice no break!!!!!
                        case MSG_FORCE_INVALIDATE:{
                            Log.d("graph", "MSG_INVALIDATE invalidateRun");
                            activity.invalidateRun();
                        }
                        break;
                        case MSG_EXAM_AXIS:{
                            activity.examineAxisVisibility();
                        }
                        break;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    Log.d("method", "send delaye MSG_METHOD_PARSE in MSG_ClEAR_MIDDLE_AREA catch");
                } catch (Throwable ee) {
                    ee.printStackTrace();
                }
            }
        }
    }

    /**
     * Inner class because it uses the activity's toolbar, container and resources. All arrays are
     * indexed by X=0 and Y=1. Label views live in fixed ring arrays, and mMinIdx marks the slot
     * with the smallest position.
     */
    class Axises {
        static final int X = 0, Y = 1;
        public int[] mAxiscnt = {0, 0}, mMinIdx = {0, 0};
        /**
         * Defaults only; initParams replaces the ideal unit, the ideal maxima and the centre
         * positions from the window size.
         */
        public float idealPosUnit = 150;
        public float idealPosMin[] = {5, 5}, idealPosMax[] = {1100, 1600};
        public float[] mDefaultPos = {900, 1300};
        public int[] mDefaulAxisCnt = {8, 15};
        /**
         * mPosMin is the same array object as idealPosMin, so the first label sits at the ideal
         * minimum. The Y label unit is negative because screen y grows downward. With 8 X labels
         * that gives -4, -2 … 10, and with 15 Y labels 8, 6 … -20.
         */
        float[] mPosUnit = {200, 200}, mPosMin = idealPosMin,
                mLabelUnit = {2, -2}, mLabelMin = {-4, +8};
        /**
         * Array sizes are fixed at the default counts; init fills every slot.
         */
        AxisLabelView[] mAxisXs = new AxisLabelView[mDefaulAxisCnt[X]], mAxisYs = new AxisLabelView[mDefaulAxisCnt[Y]];
        AxisLabelView[][] mAxisArrays = {mAxisXs, mAxisYs};
        ViewArray fixedIntersects = new ViewArray();

        /**
         * Sets the Y maximum to h-250, then, once the toolbar has been laid out, to
         * h-10-toolbarHeight; both fall back to 0.9h if negative. The listener removes itself, so
         * it runs once. The starting unit is the average of w*2/8 and h*2/15 (integer division).
         * For w=1080 and h=1920 that is 270 and 256, averaging 263, so t=2 and idealPosUnit is
         * 150. Outside t 2..10 it is 0.7 times the average.
         */
        public void initParams(int w, int h) {
            idealPosMax[X] = w;
            idealPosMax[Y] = h - 250;
            if (idealPosMax[Y] < 0)
                idealPosMax[Y] = h * 0.9f;
            mToolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    idealPosMax[Y] = h - 10 - mToolbar.getHeight();
                    if (idealPosMax[Y] < 0)
                        idealPosMax[Y] = h * 0.9f;
                    mToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            mDefaultPos[X] = w * 0.5f;
            mDefaultPos[Y] = h * 0.5f;
            mPosUnit[X] = w * 2 / mDefaulAxisCnt[X];
            mPosUnit[Y] = h * 2 / mDefaulAxisCnt[Y];
            idealPosUnit = (mPosUnit[X] + mPosUnit[Y]) * 0.5f;
            mPosUnit[X] = mPosUnit[Y] = idealPosUnit;
            int t = (int) (idealPosUnit / 100f);
            if (t <= 1 || t > 10)
                idealPosUnit = mPosUnit[X] * 0.7f;
            else
                idealPosUnit = t * 100 - 50;
        }

        /**
         * Axis info is stored statically on IntersectionView, so every fixed marker is refreshed
         * to match.
         */
        public void setInsectsAxisInfo(int d, float posUnit, float labelUnit, float baseCoord, float basePos) {
            IntersectionView.setAxisInfo(d, posUnit, labelUnit, baseCoord, basePos);
            for (IntersectionView intersect : fixedIntersects) {
                intersect.refreshDisp();
            }
        }

        public int getCnt(AxisLabelView.AxisDirect d) {
            return mAxiscnt[AxisDirect2int(d)];
        }

        public int getMinIdx(AxisLabelView.AxisDirect d) {
            return mMinIdx[AxisDirect2int(d)];
        }

        public void setMinIdx(int i, AxisLabelView.AxisDirect d) {
            int di = AxisDirect2int(d);
            mMinIdx[di] = getRealIdx(di, i);
        }

        /**
         * Linear scan for the smallest position; on a tie with slot 0, slot 0 is kept.
         */
        public void adjustMinIdx(AxisLabelView.AxisDirect d) {
            int di = AxisDirect2int(d);
            mMinIdx[di] = 0;
            float minPos = getAxisAt(d, mMinIdx[di]).getPos(d), curPos;
            for (int i = getCnt(d) - 1; i > 0; --i) {
                if ((curPos = getAxisAt(d, i).getPos(d)) < minPos) {
                    minPos = curPos;
                    // record min
                    mMinIdx[di] = i;
                }
            }
        }

        /**
         * Wraps at most once, so the input must lie in [-cnt, 2*cnt); for example, with cnt 8, 9
         * maps to 1 and -1 maps to 7.
         */
        protected int getRealIdx(int d, int real) {
            if (real >= mAxiscnt[d]) {
                real -= mAxiscnt[d];
            }
            return (real >= 0 ? real : real + mAxiscnt[d]);
        }

        public AxisLabelView getAxisAt(AxisLabelView.AxisDirect d, int i) {
            int di = AxisDirect2int(d);
            return mAxisArrays[di][getRealIdx(di, i)];
        }

        public void hide() {
            for (AxisLabelView[] axises : mAxisArrays)
                for (AxisLabelView v : axises)
                    if (v != null) {
                        v.setVisibility(View.INVISIBLE);
                    }
        }

        public void show() {
            for (AxisLabelView[] axises : mAxisArrays)
                for (AxisLabelView v : axises)
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
        }

        public void postInvalidate() {
            for (AxisLabelView[] axises : mAxisArrays)
                for (AxisLabelView v : axises)
                    if (v != null) {
                        v.postInvalidate();
                    }
        }

        /**
         * Forces each label to refresh, lay out again and redraw, and sets every one visible;
         * empty slots are skipped.
         */
        public void invalidate() {
            for (AxisLabelView[] axises : mAxisArrays)
                for (AxisLabelView v : axises)
                    if (v != null) {
                        v.refreshView();
                        v.forceLayout();
                        v.requestLayout();
                        v.invalidate();
                        v.setVisibility(View.VISIBLE);
                    }
        }

        public void init(int w, int h) {
            // Parameters come first because the per-axis init reads the units and default
            // positions they set.
            initParams(w, h);
            init(AxisLabelView.AxisDirect.X, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            init(AxisLabelView.AxisDirect.Y, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        /**
         * Creates each missing label once and adds it to the container, reusing existing ones.
         * Label i is placed at posMin+i*posUnit with value labelMin+i*labelUnit, so with unit 263
         * and min 5 the X labels sit at 5, 268, 531 … reading -4, -2, 0 …. The cross coordinate is
         * the other axis's centre position.
         */
        public void init(AxisLabelView.AxisDirect axisDirect, int w, int h) {
            CalculatorGraphActivity act = CalculatorGraphActivity.this;
            int d = AxisDirect2int(axisDirect);
            FrameLayout.LayoutParams parmMatch = new FrameLayout.LayoutParams(w,h);
            int axisBase = getResources().getInteger(R.integer.axisIndexInGraph);
            int nAxises = mDefaulAxisCnt[d];
            float labelUnit = mLabelUnit[d], posUnit = mPosUnit[d], posMin = mPosMin[d], labelMin = mLabelMin[d];
            AxisLabelView newTv;
            float xy, dispXY;
            int i;
            for (i = 0; i < nAxises; ++i) {
                if (mAxisArrays[d][i] == null) {
                    (newTv = new AxisLabelView(act)).setDirectionMode(axisDirect);
                    mViewContainer.addView(newTv, w, h);
                    mAxisArrays[d][i] = newTv;
                } else {
                    newTv = mAxisArrays[d][i];
                }
                xy = posMin + i * posUnit;
                dispXY = labelMin + i * labelUnit;
                newTv.setPos(axisDirect, xy);
                newTv.setText(dispXY);
                newTv.setPos(int2AxisDirect(1 - d), mDefaultPos[1 - d]);
            }
            // The ring count always equals the default count, because the loop fills every slot.
            mAxiscnt[d] = i;
        }
    }
}
