/*
 * Plots up to ten formula lines and finds the special points and intersections of their curves.
 * startFormula splits the activity's formula, prepare solves each line on a thread of its own, and
 * a waiting thread posts publish to the UI thread; publish keeps the valid lines, adds their
 * special points, then resamples or searches intersections. Gestures move only the axis labels,
 * and adjustImage resamples once the view leaves the sampled range. Two generation counters,
 * checked through alive(), make work from before a clear or a newer sampling drop its results.
 */
package com.youdao.calculator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.youdao.calculator.activities.calculator.CalculatorGraphActivity;
import com.youdao.calculator.symja.MathUtils;
import com.youdao.calculator.utils.ViewArray;

import org.ixmerex.core.eval.EvalEngine;
import org.ixmerex.core.eval.util.PlotUtils;
import org.ixmerex.core.expression.F;
import org.ixmerex.core.interfaces.IAST;
import org.ixmerex.core.interfaces.IExpr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The plot of the graph screen. Every formula line is parsed and solved for y (or for x) on a
 * thread of its own with an engine of its own. Curves are kept as sampled points in graph
 * coordinates and drawn through the activity's axis labels, so a drag or a pinch only moves the
 * labels; the curves are sampled again when the drag or pinch ends.
 */
public class ScaleGraphView extends ScaleView {
    private static final String TAG = "graph";
    /**
     * Colour of draw index k; the legend shows the same colour.
     */
    public static int[] mColors = {
            0xFFFF5A5F, 0xFF4FC3F7, 0xFF9CCC65, 0xFFFFCA28,
            0xFFBA68C8, 0xFF26A69A, 0xFFFF8A65, 0xFFF06292
    };
    /**
     * Number of drawable lines, the same as the setGraphValid(i, true) calls.
     */
    public int mFuncNum = 0;

    private static final AxisLabelView.AxisDirect X = AxisLabelView.AxisDirect.X;
    private static final AxisLabelView.AxisDirect Y = AxisLabelView.AxisDirect.Y;
    // the activity keeps 10 validity flags, one per line counted from the last line
    private static final int MAX_LINES = 10;
    /**
     * One sample every 3 px across a range three screens wide: a 1080 px wide view gives nx =
     * 3*1080/3 = 1080 steps.
     */
    private static final float PIXEL_STEP = 3f;
    /**
     * 24 halvings shrink an interval by 2^24, about 16.8 million; both bisection loops also stop
     * early once the midpoint equals one end.
     */
    private static final int BISECT_STEPS = 24;
    /**
     * Cap on points per search; addPoint drops any beyond it.
     */
    private static final int MAX_INTERSECTS = 60;
    /**
     * stopAllThreadsAndWait waits up to this many milliseconds for each thread, not in total.
     */
    private static final long JOIN_WAIT = 3000;

    /**
     * Every thread started through track, including finished ones until
     * clearFinishedThreadAndCalSize prunes them; all access is synchronized on the list.
     */
    private final List<Thread> mThreads = new ArrayList<Thread>();
    /**
     * Checked by alive(), so a running job returns at its next check once this is set.
     */
    private volatile boolean mStopped = false;
    // formula generation, raised by clear; sampling generation, raised by every new sampling
    private volatile int mGeneration = 0;
    /**
     * Raised by clear and by every resample; a sampling or intersection search carries the value
     * it started with and drops its results once that value is out of date.
     */
    private volatile int mSampleGeneration = 0;
    /**
     * publish and clear replace the list instead of changing it, so a thread that holds the old
     * list keeps a stable one.
     */
    private List<Func> mFuncs = new ArrayList<Func>();
    /**
     * mIntersects and mIntersectOwners run in parallel: owner entry i holds the draw indices of
     * the curves that meet at marker i.
     */
    private final List<IntersectionView> mIntersects = new ArrayList<IntersectionView>();
    private final List<int[]> mIntersectOwners = new ArrayList<int[]>();
    /**
     * Range of the latest sampling started; null until startFormula and after clear, which makes
     * needResample answer true.
     */
    private Range mRange = null;
    /**
     * Paint and Path are reused by every onDraw, so drawing allocates nothing.
     */
    private final Paint mPaint = new Paint();
    private final Path mPath = new Path();

    public ScaleGraphView(Context context) {
        this(context, null);
    }

    public ScaleGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        // Stroke width 2 dp, 4 px at density 2.
        mPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
    }

    /**
     * null when the view sits in any other context; every public entry point then does nothing.
     */
    private CalculatorGraphActivity act() {
        Context c = getContext();
        return c instanceof CalculatorGraphActivity ? (CalculatorGraphActivity) c : null;
    }

    /**
     * A curve x = expr(y) when inY, else y = expr(x). grid holds the values at the sampling points
     * (NaN where not real), pts the polyline x0, y0, x1, y1, ... where a NaN pair breaks it.
     */
    private static class Branch {
        final IExpr expr;
        final boolean inY;
        /**
         * grid and pts are filled in local arrays and only assigned once complete, so a reader
         * never walks a half-filled array.
         */
        volatile float[] grid = new float[0];
        volatile float[] pts = new float[0];
        /**
         * The Range these arrays were sampled over; curveIntersects compares two branches by this
         * reference so that grid index i means the same t for both.
         */
        volatile Range range;
        // a gap of one or two steps between real points on screen: a pole or too steep
        volatile boolean jump;

        Branch(IExpr expr, boolean inY) {
            this.expr = expr;
            this.inY = inY;
        }
    }

    private static class Func {
        /**
         * line counts from the last formula line, as setGraphValid expects; specials and
         * specialTexts run in parallel, and specialViews receives the markers made from them on
         * the UI thread.
         */
        int line;
        IAST eq;
        boolean valid;
        final List<Branch> branches = new ArrayList<Branch>();
        final List<float[]> specials = new ArrayList<float[]>();
        final List<String> specialTexts = new ArrayList<String>();
        final ViewArray specialViews = new ViewArray();
    }

    /**
     * Sampled range (three screens wide and high) and visible range in graph coordinates.
     */
    private static class Range {
        /**
         * nx and ny are step counts along x and y; info converts between graph and screen
         * coordinates as they were at snapshot time.
         */
        float xmin, xmax, ymin, ymax, vxmin, vxmax, vymin, vymax;
        int nx, ny;
        AxisLabelView.AxisPosInfo info;
    }

    /**
     * Before the first layout the view has no size, so width and height fall back to the
     * activity's ideal maximum positions.
     */
    private Range snapshotRange(CalculatorGraphActivity act) {
        Range r = new Range();
        r.info = new AxisLabelView.AxisPosInfo(act, 0, 0, 0);
        float w = getWidth() > 0 ? getWidth() : act.getIdealPosMax(0);
        float h = getHeight() > 0 ? getHeight() : act.getIdealPosMax(1);
        float l = getLeft(), t = getTop();
        float x0 = r.info.Disp2CoorX(l), x1 = r.info.Disp2CoorX(l + w);
        // Screen y grows downward, so the bottom edge t + h gives y0; the min and max below order
        // the values whatever the axis direction.
        float y0 = r.info.Disp2CoorY(t + h), y1 = r.info.Disp2CoorY(t);
        r.vxmin = Math.min(x0, x1);
        r.vxmax = Math.max(x0, x1);
        r.vymin = Math.min(y0, y1);
        r.vymax = Math.max(y0, y1);
        // Extends the range by one visible width and height on each side: visible x from -5 to 5
        // is sampled from -15 to 15.
        float dx = r.vxmax - r.vxmin, dy = r.vymax - r.vymin;
        r.xmin = r.vxmin - dx;
        r.xmax = r.vxmax + dx;
        r.ymin = r.vymin - dy;
        r.ymax = r.vymax + dy;
        // At least 30 steps; e.g. w = 600 gives 3*600/3 = 600 steps.
        r.nx = Math.max(30, (int) (3 * w / PIXEL_STEP));
        r.ny = Math.max(30, (int) (3 * h / PIXEL_STEP));
        return r;
    }

    // ---------------------------------------------------------------- threads

    private boolean alive(int gen, int sgen) {
        // sgen < 0 skips the sampling check, for the first formula pass, which depends only on the
        // formula generation.
        return !mStopped && gen == mGeneration && (sgen < 0 || sgen == mSampleGeneration);
    }

    private Thread track(Runnable r, String name) {
        // Every graph thread is started here, so stopAllThreadsAndWait can find it.
        Thread t = new Thread(r, name);
        synchronized (mThreads) {
            mThreads.add(t);
        }
        t.start();
        return t;
    }

    /**
     * Starts one thread per job, then one that waits for them and runs done.
     */
    private void runJobs(final List<Runnable> jobs, final Runnable done) {
        final List<Thread> started = new ArrayList<Thread>();
        for (Runnable job : jobs) {
            started.add(track(job, "graph-line"));
        }
        track(new Runnable() {
            @Override
            public void run() {
                for (Thread t : started) {
                    try {
                        // Joins the jobs one after another; done runs only after all have ended,
                        // and an interrupt returns without running done.
                        t.join();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                done.run();
            }
        }, "graph-wait");
    }

    public int clearFinishedThreadAndCalSize() {
        synchronized (mThreads) {
            // Walks backwards so removing index i does not shift entries still to be visited; the
            // count returned is of threads still alive when checked.
            for (int i = mThreads.size() - 1; i >= 0; --i) {
                if (!mThreads.get(i).isAlive()) {
                    mThreads.remove(i);
                }
            }
            return mThreads.size();
        }
    }

    public void stopAllThreadsAndWait() {
        // Raised first, so running jobs return at their next alive() check and the joins below
        // only wait for that.
        mStopped = true;
        List<Thread> copy;
        synchronized (mThreads) {
            // Copies under the lock and joins outside it, so track is not blocked during the
            // waits.
            copy = new ArrayList<Thread>(mThreads);
        }
        for (Thread t : copy) {
            try {
                t.join(JOIN_WAIT);
            } catch (InterruptedException e) {
                // An interrupt ends the waiting early; the stop flag stays set.
                break;
            }
        }
        clearFinishedThreadAndCalSize();
    }

    /**
     * Lets threads run again and starts the current formula once the view is attached, that is
     * after the activity has set up its axes.
     */
    public void recoverAllThreads() {
        mStopped = false;
        // The formula generation is captured now: a clear before the posted runnable runs makes
        // alive() false and the stale start is skipped.
        final int gen = mGeneration;
        post(new Runnable() {
            @Override
            public void run() {
                if (alive(gen, -1)) {
                    startFormula(gen);
                }
            }
        });
    }

    public void clear() {
        // Raising both generations makes every job, waiter and posted publish from before this
        // call drop its work.
        mGeneration++;
        mSampleGeneration++;
        CalculatorGraphActivity act = act();
        for (Func f : mFuncs) {
            for (IntersectionView v : f.specialViews) {
                removeFromParent(v);
            }
        }
        // Empty lists make setIntersects remove the intersection markers and add none.
        setIntersects(new ArrayList<float[]>(), new ArrayList<int[]>());
        mFuncs = new ArrayList<Func>();
        mFuncNum = 0;
        mRange = null;
        if (act != null) {
            act.hideIntersectInfoView();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // the activity is going: its threads need not finish
        mStopped = true;
        super.onDetachedFromWindow();
    }

    private static void removeFromParent(View v) {
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    // ---------------------------------------------------------------- formula

    private void startFormula(final int gen) {
        final CalculatorGraphActivity act = act();
        if (act == null) {
            return;
        }
        String formula = act.getSymjaFormula();
        // Lines are separated by a backslash followed by n in the text, not by a newline
        // character: the regex matches those two characters. The -1 limit keeps trailing empty
        // pieces, so every line keeps its position.
        String[] pieces = (formula == null ? "" : formula).split("\\\\n", -1);
        final Range range = snapshotRange(act);
        mRange = range;
        final List<Func> lines = new ArrayList<Func>();
        List<Runnable> jobs = new ArrayList<Runnable>();
        for (int i = 0; i < pieces.length && i < MAX_LINES; ++i) {
            String piece = pieces[pieces.length - 1 - i];
            // At most one leading and one trailing asterisk are removed before trimming.
            if (piece.startsWith("*")) {
                piece = piece.substring(1);
            }
            if (piece.endsWith("*")) {
                piece = piece.substring(0, piece.length() - 1);
            }
            final String line = piece.trim();
            final Func f = new Func();
            f.line = i;
            // Every piece gets a Func, empty ones too, so publish reports a validity for each
            // line.
            lines.add(f);
            jobs.add(new Runnable() {
                @Override
                public void run() {
                    prepare(f, line, range, gen);
                }
            });
        }
        Log.d(TAG, "graph formula \"" + formula + "\", " + lines.size() + " lines");
        runJobs(jobs, new Runnable() {
            @Override
            public void run() {
                // publish adds views, so the waiter posts it to the UI thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        publish(lines, gen);
                    }
                });
            }
        });
    }

    /**
     * Parses one line and solves it for y, or for x when y gives no real curve, then samples it.
     */
    private void prepare(Func f, String line, Range range, int gen) {
        // An empty line leaves the Func invalid with no branches.
        if (line.length() == 0) {
            return;
        }
        try {
            // A new engine for each line keeps the parallel threads from sharing one.
            EvalEngine engine = new EvalEngine(true);
            engine.reset();
            IExpr expr = engine.parse(line);
            if (expr.isAST(F.Equal)) {
                f.eq = (IAST) expr;
                // An equation is solved for y first; when no y branch has a real sample it is
                // solved for x and sampled along y instead. E.g. x == 3 gives no y solution, so
                // the x pass yields the branch x = 3, a vertical line.
                solve(f, engine, F.y, false);
                if (!sampleAll(f, range, gen, -1)) {
                    solve(f, engine, F.x, true);
                    sampleAll(f, range, gen, -1);
                }
            } else if (expr.isFree(F.y)) {
                IExpr e = engine.evaluate(expr);
                f.eq = F.Equal(F.y, e);
                f.branches.add(new Branch(e, false));
                sampleAll(f, range, gen, -1);
            }
            f.valid = hasPoints(f);
            if (f.valid) {
                specials(f);
            }
        } catch (Throwable e) {
            Log.d(TAG, "cannot draw " + line + ": " + e);
            f.valid = false;
        }
        Log.d(TAG, "line " + f.line + " \"" + line + "\" valid=" + f.valid + ", branches=" + f.branches.size());
    }

    private static void solve(Func f, EvalEngine engine, IExpr var, boolean inY) {
        // Clears earlier branches, so the x pass replaces the y pass instead of adding to it.
        f.branches.clear();
        IExpr sol = engine.evaluate(F.Solve(f.eq, var));
        // List and Rule heads are taken from sample expressions and used to check the result's
        // shape: a list of solution lists, each holding var -> expr rules.
        IExpr listHead = F.List().head(), ruleHead = F.Rule(var, var).head();
        if (!(sol instanceof IAST) || !sol.head().equals(listHead)) {
            return;
        }
        // Every rule for var in every solution becomes a branch, e.g. two solutions for y give two
        // curves.
        for (IExpr one : (IAST) sol) {
            if (!(one instanceof IAST) || !one.head().equals(listHead)) {
                continue;
            }
            for (IExpr rule : (IAST) one) {
                if (rule instanceof IAST && rule.head().equals(ruleHead)
                        && ((IAST) rule).arg1().equals(var)) {
                    f.branches.add(new Branch(((IAST) rule).arg2(), inY));
                }
            }
        }
    }

    private static boolean hasPoints(Func f) {
        for (Branch b : f.branches) {
            for (float v : b.grid) {
                if (!Float.isNaN(v)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Center, foci and vertex of a conic, as PlotUtils gives them.
     */
    private static void specials(Func f) {
        // PlotUtils classifies the equation; for any type other than OTHER its center, focus,
        // minimum and maximum points become labelled special points.
        Map<String, Object> info = PlotUtils.getExtraInfo(f.eq);
        Object type = info.get(PlotUtils.TYPE);
        if (type == null || type == PlotUtils.PolynomialType.OTHER) {
            return;
        }
        addSpecials(f, info.get(PlotUtils.CENTER_POINT),
                type == PlotUtils.PolynomialType.CIRCLE ? "圆心" : "中心");
        addSpecials(f, info.get(PlotUtils.FOCUS_POINT), "焦点");
        addSpecials(f, info.get(PlotUtils.MINPOINT), "顶点(最低点)");
        addSpecials(f, info.get(PlotUtils.MAXPOINT), "顶点(最高点)");
    }

    private static void addSpecials(Func f, Object o, String text) {
        if (!(o instanceof IAST)) {
            return;
        }
        IAST l = (IAST) o;
        // Reads the list as flat coordinate pairs from index 1: size 5 gives the pairs at (1, 2)
        // and (3, 4), and an odd trailing element is ignored.
        for (int i = 1; i + 1 < l.size(); i += 2) {
            float px = toFloat(l.get(i)), py = toFloat(l.get(i + 1));
            if (!Float.isNaN(px) && !Float.isNaN(py)) {
                f.specials.add(new float[]{px, py});
                f.specialTexts.add("\n" + text);
            }
        }
    }

    /**
     * Real value of a numeric result; NaN when it is not a real number. The engine prints
     * "1.2*10^-7" for 1.2E-7 and wraps complex numbers in brackets.
     */
    private static float toFloat(IExpr r) {
        // A non-number, e.g. an unevaluated symbol, gives NaN, which the sampling treats as not
        // real.
        if (r == null || !r.isNumber()) {
            return Float.NaN;
        }
        try {
            // Strips brackets and turns *10^ into E: "1.2*10^-7" becomes "1.2E-7".
            String s = r.toString().replace("(", "").replace(")", "").replace("*10^", "E");
            float v = MathUtils.parseRealFloat(s);
            // Infinities count as not real too, so they break the polyline instead of adding a
            // point at infinity.
            return Float.isInfinite(v) ? Float.NaN : v;
        } catch (Throwable e) {
            return Float.NaN;
        }
    }

    private static float value(IExpr expr, IExpr var, float t) {
        try {
            // Substitutes t for var and evaluates numerically; any exception gives NaN.
            return toFloat(F.evaln(expr.replaceAll(F.Rule(var, F.num(t)))));
        } catch (Throwable e) {
            return Float.NaN;
        }
    }

    // ---------------------------------------------------------------- sampling

    /**
     * Samples every branch of f over range; false when no branch has a real point or the work
     * became stale.
     */
    private boolean sampleAll(Func f, Range range, int gen, int sgen) {
        boolean any = false;
        for (Branch b : f.branches) {
            // A stale check stops the loop, and later branches keep their previous arrays.
            if (!alive(gen, sgen)) {
                return false;
            }
            // |= samples every branch, even after one has already found real points.
            any |= sample(b, range, gen, sgen);
        }
        return any;
    }

    private boolean sample(Branch b, Range r, int gen, int sgen) {
        // A branch in y is sampled along y, so t runs over y and v is x; otherwise t is x and v is
        // y. lo and hi are the visible range of v, used by the pole test.
        IExpr var = b.inY ? F.y : F.x;
        int n = b.inY ? r.ny : r.nx;
        float from = b.inY ? r.ymin : r.xmin, to = b.inY ? r.ymax : r.xmax;
        float lo = b.inY ? r.vxmin : r.vymin, hi = b.inY ? r.vxmax : r.vymax;
        // E.g. -15 to 15 with n = 600 gives step 0.05; the n + 1 samples include both ends.
        float step = (to - from) / n;
        float[] grid = new float[n + 1];
        // Each step adds at most two pairs, four floats; put drops anything past the end instead
        // of overflowing.
        float[] pts = new float[4 * (n + 1) + 8];
        float vfrom = b.inY ? r.vymin : r.vxmin, vto = b.inY ? r.vymax : r.vxmax, lastReal = Float.NaN;
        int cnt = 0;
        boolean any = false, broken = false, jump = false;
        for (int i = 0; i <= n; ++i) {
            // Staleness is checked once every 16 samples, when the low four bits of i are zero.
            if ((i & 15) == 0 && !alive(gen, sgen)) {
                return false;
            }
            float t = from + i * step, v = value(b.expr, var, t);
            grid[i] = v;
            if (i > 0) {
                float prev = grid[i - 1], tp = t - step;
                // A real and a non-real neighbour: bisection finds the real end of the curve, e.g.
                // the left and right ends of a circle's upper half.
                if (Float.isNaN(prev) != Float.isNaN(v)) {
                    // domain edge: search it, so that e.g. a circle closes
                    float[] edge = edge(b.expr, var, Float.isNaN(prev) ? t : tp, Float.isNaN(prev) ? tp : t);
                    if (Float.isNaN(prev)) {
                        // Entering the real part: the edge point starts the new piece. A gap of
                        // under two steps since the curve last left, on the visible span, counts
                        // as a jump.
                        jump |= broken && edge[0] - lastReal < 2 * step && t >= vfrom && tp <= vto;
                        cnt = put(pts, cnt, b.inY, edge[0], edge[1]);
                    } else {
                        // Leaving the real part: the edge point ends the piece and a NaN pair
                        // breaks the polyline.
                        cnt = put(pts, cnt, b.inY, edge[0], edge[1]);
                        cnt = put(pts, cnt, b.inY, Float.NaN, Float.NaN);
                        lastReal = edge[0];
                        broken = true;
                    }
                } else if (!Float.isNaN(v) && ((prev > hi && v < lo) || (prev < lo && v > hi))) {
                    // jumps across the whole screen in one step: most likely a pole
                    cnt = put(pts, cnt, b.inY, Float.NaN, Float.NaN);
                    // Consecutive real values beyond opposite edges of the view, e.g. below -5
                    // then above 5 with the view from -5 to 5, are split by a NaN pair; it counts
                    // as a jump only when the step overlaps the visible span.
                    jump |= t >= vfrom && tp <= vto;
                }
            }
            // Real samples go in after any edge point or break, keeping the polyline ordered by t.
            if (!Float.isNaN(v)) {
                cnt = put(pts, cnt, b.inY, t, v);
                any = true;
                broken = false;
            }
        }
        // Trims the polyline to its used length.
        float[] out = new float[cnt];
        System.arraycopy(pts, 0, out, 0, cnt);
        b.grid = grid;
        b.pts = out;
        b.range = r;
        b.jump = jump;
        return any;
    }

    private static int put(float[] pts, int cnt, boolean inY, float t, float v) {
        // When the array is full the point is dropped and cnt comes back unchanged.
        if (cnt + 2 > pts.length) {
            return cnt;
        }
        // Stores (x, y) in graph order: for a branch in y, v is x and t is y.
        pts[cnt++] = inY ? v : t;
        pts[cnt++] = inY ? t : v;
        return cnt;
    }

    /**
     * Bisects between a real point at in and a non-real one at out; returns the last real point.
     */
    private static float[] edge(IExpr expr, IExpr var, float in, float out) {
        // in stays real and out non-real through every round, so the interval closes onto the
        // boundary; 24 rounds shrink 0.05 to about 3e-9. vin is the value at in, returned with it.
        float vin = value(expr, var, in);
        for (int k = 0; k < BISECT_STEPS; ++k) {
            float mid = (in + out) / 2, v = value(expr, var, mid);
            // Float precision is exhausted once the midpoint equals an end.
            if (mid == in || mid == out) {
                break;
            }
            if (Float.isNaN(v)) {
                out = mid;
            } else {
                in = mid;
                vin = v;
            }
        }
        return new float[]{in, vin};
    }

    /**
     * Samples all curves again for the visible range, then looks for intersections.
     */
    private void resample() {
        final CalculatorGraphActivity act = act();
        if (act == null || mFuncs.isEmpty()) {
            return;
        }
        // A new sampling generation makes any older sampling or intersection search stale.
        final int gen = mGeneration, sgen = ++mSampleGeneration;
        final Range range = snapshotRange(act);
        mRange = range;
        // The list is captured so the waiter searches the same Funcs that were sampled, even if
        // publish or clear replaces mFuncs meanwhile.
        final List<Func> funcs = mFuncs;
        List<Runnable> jobs = new ArrayList<Runnable>();
        for (final Func f : funcs) {
            jobs.add(new Runnable() {
                @Override
                public void run() {
                    try {
                        new EvalEngine(true).reset();
                        sampleAll(f, range, gen, sgen);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        runJobs(jobs, new Runnable() {
            @Override
            public void run() {
                findIntersects(funcs, gen, sgen);
            }
        });
    }

    private boolean needResample(CalculatorGraphActivity act) {
        if (mRange == null) {
            return true;
        }
        Range now = snapshotRange(act);
        // Resamples when the zoom ratio changed or a visible edge comes within half a screen of
        // the sampled edge. With view x from -5 to 5 sampled over -15 to 15, mx = 5, so a drag
        // until vxmin < -10 triggers it.
        float mx = (now.vxmax - now.vxmin) / 2, my = (now.vymax - now.vymin) / 2;
        return now.info.ratioDiffWith(mRange.info)
                || now.vxmin < mRange.xmin + mx || now.vxmax > mRange.xmax - mx
                || now.vymin < mRange.ymin + my || now.vymax > mRange.ymax - my;
    }

    // ---------------------------------------------------------------- results on the UI thread

    private void publish(List<Func> lines, int gen) {
        CalculatorGraphActivity act = act();
        // Results of a formula replaced by clear are dropped here, on the UI thread.
        if (act == null || !alive(gen, -1)) {
            return;
        }
        List<Func> funcs = new ArrayList<Func>();
        for (Func f : lines) {
            // At most mColors.length lines are kept; later valid lines are reported invalid, so
            // draw index k always has a colour. Lines are walked from the last one, so the last
            // lines win.
            boolean ok = f.valid && funcs.size() < mColors.length;
            // Called for every line, empty ones included.
            act.setGraphValid(f.line, ok);
            if (ok) {
                funcs.add(f);
            }
        }
        mFuncs = funcs;
        mFuncNum = funcs.size();
        for (Func f : funcs) {
            for (int i = 0; i < f.specials.size(); ++i) {
                float[] p = f.specials.get(i);
                IntersectionView v = act.addIntersect(p[0], p[1], true, f.specialTexts.get(i));
                // Only markers actually returned are kept, so clear can remove them all.
                if (v != null) {
                    f.specialViews.add(v);
                }
            }
        }
        Log.d(TAG, "publish: " + mFuncNum + " functions");
        try {
            act.checkIfSetFunctionView();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        act.onDismissLoadingDialog();
        if (mFuncNum == 0) {
            act.setFailTextView(true);
            return;
        }
        // If the view moved or zoomed since startFormula took its range, sample again, which also
        // searches intersections; otherwise search the existing samples.
        if (needResample(act)) {
            resample();
        } else {
            final int sgen = mSampleGeneration;
            track(new Runnable() {
                @Override
                public void run() {
                    // sgen makes a later clear or resample void this search.
                    findIntersects(mFuncs, gen, sgen);
                }
            }, "graph-intersect");
        }
        act.invalidateAllViews();
    }

    private void setIntersects(List<float[]> pts, List<int[]> owners) {
        // Old markers leave the screen before new ones are added, so repeated searches do not
        // stack markers.
        for (IntersectionView v : mIntersects) {
            removeFromParent(v);
        }
        mIntersects.clear();
        mIntersectOwners.clear();
        CalculatorGraphActivity act = act();
        if (act == null) {
            return;
        }
        for (int i = 0; i < pts.size(); ++i) {
            // Plain intersections get false and an empty text, where special points pass true and
            // their label.
            IntersectionView v = act.addIntersect(pts.get(i)[0], pts.get(i)[1], false, "");
            if (v != null) {
                mIntersects.add(v);
                // Owners are added only together with a marker, keeping both lists the same
                // length.
                mIntersectOwners.add(owners.get(i));
            }
        }
        showIntersects();
    }

    /**
     * Attaches, places and shows the special points and intersections of the shown curves.
     */
    public void showIntersects() {
        CalculatorGraphActivity act = act();
        if (act == null) {
            return;
        }
        ViewGroup container = act.getViewContainer();
        for (int k = 0; k < mFuncs.size(); ++k) {
            // canShow(k) decides whether curve k's special points appear.
            boolean shown = act.canShow(k);
            for (IntersectionView v : mFuncs.get(k).specialViews) {
                showPoint(container, v, shown);
            }
        }
        for (int i = 0; i < mIntersects.size(); ++i) {
            boolean shown = true;
            // An intersection shows only when every curve meeting there exists and is shown;
            // owners {0, 2} hide it when curve 2 is hidden.
            for (int k : mIntersectOwners.get(i)) {
                shown &= k < mFuncs.size() && act.canShow(k);
            }
            showPoint(container, mIntersects.get(i), shown);
        }
    }

    private static void showPoint(ViewGroup container, IntersectionView v, boolean shown) {
        // A marker is attached on its first show; one that already has a parent stays where it is.
        if (v.getParent() == null && container != null) {
            container.addView(v);
        }
        v.refreshDisp();
        v.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public ViewArray getFixSepcialPoints(int idx) {
        // An index out of range gives a new empty list, never null.
        return idx >= 0 && idx < mFuncs.size() ? mFuncs.get(idx).specialViews : new ViewArray();
    }

    // ---------------------------------------------------------------- intersections

    private void findIntersects(List<Func> funcs, final int gen, final int sgen) {
        final List<float[]> pts = new ArrayList<float[]>();
        final List<int[]> owners = new ArrayList<int[]>();
        boolean imprecise = false;
        try {
            new EvalEngine(true).reset();
            // Axis crossings are found per branch and curve pairs a < b once each, branch by
            // branch; the outer loop stops once the sampling is stale.
            for (int a = 0; a < funcs.size() && alive(gen, sgen); ++a) {
                for (Branch ba : funcs.get(a).branches) {
                    // Any branch with a jump turns on the warning text.
                    imprecise |= ba.jump;
                    axisIntersects(ba, a, pts, owners);
                    for (int b = a + 1; b < funcs.size(); ++b) {
                        for (Branch bb : funcs.get(b).branches) {
                            curveIntersects(ba, bb, new int[]{a, b}, pts, owners);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Checked again after the search, because a newer sampling may have begun while it ran.
        if (!alive(gen, sgen)) {
            return;
        }
        Log.d(TAG, "intersections: " + pts.size());
        final CalculatorGraphActivity act = act();
        if (act == null) {
            return;
        }
        act.setWarnTextView(imprecise);
        post(new Runnable() {
            @Override
            public void run() {
                // Checked a third time on the UI thread, since a clear or resample can come
                // between post and run.
                if (alive(gen, sgen)) {
                    setIntersects(pts, owners);
                    act.invalidateAllViews();
                }
            }
        });
    }

    private void axisIntersects(Branch b, int k, List<float[]> pts, List<int[]> owners) {
        Range r = b.range;
        // Only branches that were sampled at least once have a range.
        if (r == null) {
            return;
        }
        if (b.inY) {
            // A curve x = f(y) meets the x axis only at y = 0, one value.
            if (r.ymin <= 0 && r.ymax >= 0) {
                float v = value(b.expr, F.y, 0);
                if (!Float.isNaN(v)) {
                    addPoint(pts, owners, r, v, 0, new int[]{k});
                }
            }
            return;
        }
        float[] g = b.grid;
        float step = (r.xmax - r.xmin) / r.nx;
        for (int i = 0; i < g.length && pts.size() < MAX_INTERSECTS; ++i) {
            // Grid index i is x = xmin + i*step, the same step sample() used.
            float t = r.xmin + i * step;
            // An exact zero sample is a root; a sign change between two non-zero neighbours is
            // bisected, and a NaN during bisection drops the root.
            if (g[i] == 0) {
                addPoint(pts, owners, r, t, 0, new int[]{k});
            } else if (i > 0 && g[i - 1] != 0 && crosses(g[i - 1], g[i], r.vymin, r.vymax)) {
                float x = bisect(b, null, t - step, t, g[i - 1]);
                if (!Float.isNaN(x)) {
                    addPoint(pts, owners, r, x, 0, new int[]{k});
                }
            }
        }
        // ends of the curve on the x axis, e.g. the sides of a circle
        float[] p = b.pts;
        // Half a pixel in graph units: yratio 40 gives tol = 0.5/40 = 0.0125.
        float tol = Math.abs(0.5f / r.info.yratio);
        for (int i = 0; i + 1 < p.length; i += 2) {
            // A point is a piece end when it starts or ends pts or sits next to a NaN break; the
            // NaN check below skips the break pairs themselves.
            boolean end = i == 0 || i + 2 >= p.length || Float.isNaN(p[i - 2]) || Float.isNaN(p[i + 2]);
            if (end && !Float.isNaN(p[i]) && Math.abs(p[i + 1]) <= tol) {
                addPoint(pts, owners, r, p[i], 0, new int[]{k});
            }
        }
    }

    /**
     * A real sign change that is not a jump across the screen.
     */
    private static boolean crosses(float a, float b, float lo, float hi) {
        // The jump limit is the visible span: with view y from -5 to 5, values 3 and -4 cross
        // (difference 7 < 10), while 6 and -6 do not (12).
        return !Float.isNaN(a) && !Float.isNaN(b) && (a < 0) != (b < 0)
                && Math.abs(a - b) < (hi - lo);
    }

    /**
     * Root of ba - bb (or of ba alone when bb is null) between x0 and x1, where the difference at
     * x0 is d0.
     */
    private static float bisect(Branch ba, Branch bb, float x0, float x1, float d0) {
        // x0 keeps the sign of d0, so the root stays between x0 and x1.
        for (int k = 0; k < BISECT_STEPS; ++k) {
            float mid = (x0 + x1) / 2;
            if (mid == x0 || mid == x1) {
                break;
            }
            float d = value(ba.expr, F.x, mid) - (bb == null ? 0 : value(bb.expr, F.x, mid));
            if (Float.isNaN(d)) {
                // A non-real difference inside the interval gives up with NaN.
                return Float.NaN;
            }
            if ((d < 0) == (d0 < 0)) {
                x0 = mid;
                d0 = d;
            } else {
                x1 = mid;
            }
        }
        return (x0 + x1) / 2;
    }

    private void curveIntersects(Branch ba, Branch bb, int[] owner, List<float[]> pts, List<int[]> owners) {
        Range r = ba.range;
        // Both branches must come from the same sampling, compared by reference, so grid index i
        // is the same x for both.
        if (r == null || r != bb.range) {
            return;
        }
        if (!ba.inY && !bb.inY) {
            float[] ga = ba.grid, gb = bb.grid;
            float step = (r.xmax - r.xmin) / r.nx;
            // Two curves in x: their grids are compared sample by sample.
            for (int i = 0; i < ga.length && i < gb.length && pts.size() < MAX_INTERSECTS; ++i) {
                float t = r.xmin + i * step, d = ga[i] - gb[i];
                float dp = i > 0 ? ga[i - 1] - gb[i - 1] : Float.NaN;
                if (d == 0) {
                    addPoint(pts, owners, r, t, ga[i], owner);
                } else if (i > 0 && dp != 0 && crosses(dp, d, r.vymin, r.vymax)
                        && !Float.isNaN(ga[i - 1] + ga[i] + gb[i - 1] + gb[i])) {
                    // Here all four neighbouring values are real and the difference changed sign
                    // without jumping across the screen; y is taken from ba at the root.
                    float x = bisect(ba, bb, t - step, t, dp);
                    float y = Float.isNaN(x) ? Float.NaN : value(ba.expr, F.x, x);
                    if (!Float.isNaN(y)) {
                        addPoint(pts, owners, r, x, y, owner);
                    }
                }
            }
            return;
        }
        // one curve runs along y: intersect the polylines
        float[] p = ba.pts, q = bb.pts;
        // Otherwise every segment of one polyline is tested against every segment of the other, so
        // 1000 segments each means a million tests. A segment that touches a NaN break gives a NaN
        // denominator and is skipped.
        for (int i = 0; i + 3 < p.length; i += 2) {
            for (int j = 0; j + 3 < q.length && pts.size() < MAX_INTERSECTS; j += 2) {
                float[] c = segments(p[i], p[i + 1], p[i + 2], p[i + 3], q[j], q[j + 1], q[j + 2], q[j + 3]);
                if (c != null) {
                    addPoint(pts, owners, r, c[0], c[1], owner);
                }
            }
        }
    }

    private static float[] segments(float x1, float y1, float x2, float y2,
                                    float x3, float y3, float x4, float y4) {
        // Cross product of the two directions; zero for parallel or degenerate segments.
        float den = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3);
        if (den == 0 || Float.isNaN(den)) {
            return null;
        }
        // s and u are the positions along the first and second segment, and both must lie in [0,
        // 1]. E.g. (0,0)-(2,2) and (0,2)-(2,0): den = -8, s = -4/-8 = 0.5, giving (1,1).
        float s = ((x3 - x1) * (y4 - y3) - (y3 - y1) * (x4 - x3)) / den;
        float u = ((x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1)) / den;
        if (s < 0 || s > 1 || u < 0 || u > 1) {
            return null;
        }
        return new float[]{x1 + s * (x2 - x1), y1 + s * (y2 - y1)};
    }

    /**
     * Adds a point unless one of the same curves lies within two pixels.
     */
    private static void addPoint(List<float[]> pts, List<int[]> owners, Range r, float x, float y, int[] owner) {
        // Two pixels in graph units per axis; only points with equal owner contents merge, so
        // other curves meeting at the same spot keep their own point.
        float tx = Math.abs(2 / r.info.xratio), ty = Math.abs(2 / r.info.yratio);
        for (int i = 0; i < pts.size(); ++i) {
            float[] p = pts.get(i);
            if (Math.abs(p[0] - x) <= tx && Math.abs(p[1] - y) <= ty
                    && java.util.Arrays.equals(owners.get(i), owner)) {
                return;
            }
        }
        // Points past MAX_INTERSECTS are dropped without notice.
        if (pts.size() < MAX_INTERSECTS) {
            pts.add(new float[]{x, y});
            owners.add(owner);
        }
    }

    /**
     * True if function idx passes through the box of half sizes xTol, yTol around (x, y).
     */
    public boolean pointInOnGraph(float x, float y, int idx, float xTol, float yTol) {
        if (idx < 0 || idx >= mFuncs.size() || xTol <= 0 || yTol <= 0) {
            return false;
        }
        for (Branch b : mFuncs.get(idx).branches) {
            float[] p = b.pts;
            for (int i = 0; i + 1 < p.length; i += 2) {
                // Dividing the offsets by the tolerances turns the test into one against the unit
                // circle, i.e. an ellipse with half axes xTol and yTol around (x, y).
                float ax = (p[i] - x) / xTol, ay = (p[i + 1] - y) / yTol;
                if (ax * ax + ay * ay <= 1) {
                    return true;
                }
                if (i + 3 < p.length) {
                    float bx = (p[i + 2] - x) / xTol, by = (p[i + 3] - y) / yTol;
                    float dx = bx - ax, dy = by - ay, len = dx * dx + dy * dy;
                    if (len > 0) {
                        // Projects the center onto the segment, clamped to its ends, and tests
                        // that nearest point; NaN break pairs fail every comparison.
                        float s = Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
                        float cx = ax + s * dx, cy = ay + s * dy;
                        if (cx * cx + cy * cy <= 1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- axes and gestures

    /**
     * Puts the labels' dots and texts on the zero lines, kept inside the ideal area; at an edge
     * the text goes to the inner side.
     */
    public void moveZero(CalculatorGraphActivity act) {
        // Needs labels on both axes.
        if (act.getAxisCnt(X) == 0 || act.getAxisCnt(Y) == 0) {
            return;
        }
        AxisLabelView.AxisPosInfo info = new AxisLabelView.AxisPosInfo(act, 0, 0, 0);
        float half = act.getIdealPosUnit() / 2;
        float minY = act.getIdealPosMin(1), maxY = act.getIdealPosMax(1);
        // Screen position of graph y = 0, clamped to the ideal area: an origin above the top gives
        // py = minY.
        float py = Math.max(minY, Math.min(maxY, info.Coor2DispY(0)));
        for (int i = 0; i < act.getAxisCnt(X); ++i) {
            AxisLabelView v = act.getAxisAt(X, i);
            // The flag is 1 when py lies within half an ideal unit of the bottom limit.
            v.setAdjustVBound(py > maxY - half ? 1 : 0);
            if (v.getPos(Y) != py) {
                v.setPos(Y, py);
            }
        }
        float minX = act.getIdealPosMin(0), maxX = act.getIdealPosMax(0);
        float px = Math.max(minX, Math.min(maxX, info.Coor2DispX(0)));
        for (int i = 0; i < act.getAxisCnt(Y); ++i) {
            AxisLabelView v = act.getAxisAt(Y, i);
            // The flag is 1 when px lies within half an ideal unit of the left limit.
            v.setAdjustHBound(px < minX + half ? 1 : 0);
            if (v.getPos(X) != px) {
                v.setPos(X, px);
            }
        }
    }

    @Override
    public void translate(float distanceX, float distanceY) {
        CalculatorGraphActivity act = act();
        if (act == null || act.getAxisCnt(X) == 0) {
            return;
        }
        // A drag moves every label by the distance; curves follow on the next draw, because onDraw
        // maps points through the labels, and nothing is sampled here.
        for (int i = 0; i < act.getAxisCnt(X); ++i) {
            AxisLabelView v = act.getAxisAt(X, i);
            v.setPos(X, v.getPos(X) + distanceX);
        }
        for (int i = 0; i < act.getAxisCnt(Y); ++i) {
            AxisLabelView v = act.getAxisAt(Y, i);
            v.setPos(Y, v.getPos(Y) + distanceY);
        }
        examine(act);
    }

    /**
     * Zooms about (centerX, centerY). The label step halves or doubles (both axes alike) to keep
     * the label spacing between the ideal unit and twice that; the labels are laid out again
     * from the first multiple of the step on screen.
     */
    @Override
    public void scale(float scaleFactor, float centerX, float centerY) {
        CalculatorGraphActivity act = act();
        // Needs two labels per axis and a positive factor.
        if (act == null || act.getAxisCnt(X) < 2 || act.getAxisCnt(Y) < 2 || scaleFactor <= 0) {
            return;
        }
        try {
            // Focus in the parent's coordinates, which the labels use; vx, vy is the graph point
            // under the fingers, and it stays there.
            float cx = centerX + getLeft(), cy = centerY + getTop();
            AxisLabelView.AxisPosInfo info = new AxisLabelView.AxisPosInfo(act, 0, 0, 0);
            float vx = info.Disp2CoorX(cx), vy = info.Disp2CoorY(cy);
            // New pixel spacing between labels; e.g. ideal 100 px, spacing 150 px and factor 1.5
            // give 225 >= 200, so the label step halves and spacing becomes 112.5 px.
            float posUnit = act.getPosUnit(X) * scaleFactor, ideal = act.getIdealPosUnit();
            if (posUnit >= 2 * ideal) {
                act.zoomLabelUnit(0.5f);
                posUnit /= 2;
            } else if (posUnit < ideal) {
                act.zoomLabelUnit(2f);
                posUnit *= 2;
            }
            // Both axes get the X spacing, so they keep the same scale.
            layoutLabels(act, X, cx, vx, posUnit);
            layoutLabels(act, Y, cy, vy, posUnit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        examine(act);
    }

    private void layoutLabels(CalculatorGraphActivity act, AxisLabelView.AxisDirect d, float c, float v,
                              float posUnit) throws Exception {
        int di = d == X ? 0 : 1;
        // ratio is pixels per graph unit.
        float unit = act.getLabelUnit(d), ratio = posUnit / unit;
        // First label value at or after the ideal minimum: c = 500, v = 0, ratio 100, minimum 50
        // and unit 1 give ceil(-4.5) = -4, placed at 500 - 400 = 100.
        float first = (float) Math.ceil((v + (act.getIdealPosMin(di) - c) / ratio) / unit);
        for (int i = 0; i < act.getAxisCnt(d); ++i) {
            // Adding 0f turns -0.0 into 0.0, so the zero label never shows as negative zero.
            float label = (first + i) * unit + 0f;
            // Sorted order, so label i gets the i-th value from the first.
            AxisLabelView a = act.getSortedAxisAt(d, i);
            a.setPos(d, c + (label - v) * ratio);
            a.setText(label);
        }
        act.refreshPosUnit(d);
    }

    private void examine(CalculatorGraphActivity act) {
        try {
            // A failure of the visibility check is printed and does not stop the redraw.
            act.examineAxisVisibility();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        invalidate();
    }

    @Override
    public void adjustImage() {
        CalculatorGraphActivity act = act();
        // Resamples only when needResample finds the zoom changed or the view near the sampled
        // edge.
        if (act != null && !mFuncs.isEmpty() && needResample(act)) {
            resample();
        }
    }

    @Override
    protected void onClick() {
        CalculatorGraphActivity act = act();
        if (act != null) {
            act.hideIntersectInfoView();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CalculatorGraphActivity act = act();
        if (act == null || act.getAxisCnt(X) == 0 || act.getAxisCnt(Y) == 0) {
            return;
        }
        AxisLabelView.AxisPosInfo info = new AxisLabelView.AxisPosInfo(act, 0, 0, 0);
        canvas.save();
        // Points map to parent coordinates through the axis info, so the canvas is shifted by the
        // view's own offset.
        canvas.translate(-getLeft(), -getTop());
        for (int k = 0; k < mFuncs.size(); ++k) {
            // A hidden curve keeps its index k, so colours stay tied to positions.
            if (!act.canShow(k)) {
                continue;
            }
            mPaint.setColor(mColors[k]);
            for (Branch b : mFuncs.get(k).branches) {
                float[] p = b.pts;
                mPath.reset();
                boolean move = true;
                for (int i = 0; i + 1 < p.length; i += 2) {
                    // A NaN pair breaks the path; the next real point starts a new subpath.
                    if (Float.isNaN(p[i])) {
                        move = true;
                        continue;
                    }
                    // Coordinates are clamped to ±100000 px, so a point a million pixels off
                    // screen is drawn at 100000 and keeps its direction.
                    float x = clamp(info.Coor2DispX(p[i])), y = clamp(info.Coor2DispY(p[i + 1]));
                    if (move) {
                        mPath.moveTo(x, y);
                        move = false;
                    } else {
                        mPath.lineTo(x, y);
                    }
                }
                // One path per branch, reset before each.
                canvas.drawPath(mPath, mPaint);
            }
        }
        canvas.restore();
    }

    /**
     * A legend click ends here: the points of a hidden curve hide with it.
     */
    @Override
    public void postInvalidate() {
        super.postInvalidate();
        // Marker visibility follows canShow once the redraw is queued, and posting runs it on the
        // UI thread even when postInvalidate comes from another thread.
        post(new Runnable() {
            @Override
            public void run() {
                showIntersects();
            }
        });
    }

    private static float clamp(float v) {
        return Math.max(-100000f, Math.min(100000f, v));
    }
}
