/*
 * Drives CalculatorGraphActivity with latex and symja extras and checks what it plots. It covers
 * the function count and legend colour string, stroke colours and points lying on curves. It also
 * covers fixed special points and intersections with their info text, legend toggling, dragging
 * and pinching the axes, warnings for unplottable input, and sharing. draw builds the activity,
 * and settle alternates idling the main looper with polling the graph's thread count, so every
 * assertion sees finished work. Each draw replaces act and graph, which the other helpers read.
 */
package com.youdao.calculator.activities.calculator;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youdao.calculator.R;
import com.youdao.calculator.fragments.PageTestSupport;
import com.youdao.calculator.constant.Consts;
import com.youdao.calculator.view.ImgTxtChooserDialog;
import com.youdao.calculator.view.AxisLabelView;
import com.youdao.calculator.view.IntersectionView;
import com.youdao.calculator.view.ScaleGraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: the graph screen as the Draw method opens it (extras latex_formula and symja_format,
 * lines joined by backslash-n).
 */
@RunWith(RobolectricTestRunner.class)
public class GraphTest {
    /**
     * Short aliases for the two axis directions used in the label checks.
     */
    private static final AxisLabelView.AxisDirect X = AxisLabelView.AxisDirect.X;
    private static final AxisLabelView.AxisDirect Y = AxisLabelView.AxisDirect.Y;

    private CalculatorGraphActivity act;
    private ScaleGraphView graph;

    private void draw(String latex, String symja) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalculatorGraphActivity.class);
        intent.putExtra("latex_formula", latex);
        intent.putExtra("symja_format", symja);
        act = Robolectric.buildActivity(CalculatorGraphActivity.class, intent).setup().get();
        graph = act.getGraphView();
        // Plotting runs on background threads, so results are ready only after settle returns.
        settle();
    }

    /** Runs the UI thread until no graph thread is left and nothing new was started. */
    private void settle() throws Exception {
        // Gives up after one minute, so a stuck computation fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // The call prunes finished threads and returns how many remain; zero after an idle
            // means the posted callbacks started no new work.
            if (graph.clearFinishedThreadAndCalSize() == 0) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("graph threads still running");
    }

    private static String hex(int k) {
        // Builds the tag the legend string puts after each function: "&#", the low 24 bits of the
        // k-th palette colour in upper-case hex without leading zeros, then "$$"; 0xFF00A0FF gives
        // "&#A0FF$$".
        return String.format("&#%X$$", ScaleGraphView.mColors[k] & 0xFFFFFF);
    }

    private List<IntersectionView> points(boolean fixed) {
        List<IntersectionView> list = new ArrayList<IntersectionView>();
        ViewGroup c = act.getViewContainer();
        for (int i = 0; i < c.getChildCount(); i++) {
            View v = c.getChildAt(i);
            // fixed picks either the points registered in fixedIntersects or all other
            // intersection views in the container.
            if (v instanceof IntersectionView && act.mAxises.fixedIntersects.contains(v) == fixed) {
                list.add((IntersectionView) v);
            }
        }
        return list;
    }

    private IntersectionView pointAt(boolean fixed, float x, float y) {
        for (IntersectionView v : points(fixed)) {
            // Matches by stored graph coordinates within 0.001, not by screen position.
            if (Math.abs(v.getmCoord(0) - x) < 1e-3 && Math.abs(v.getmCoord(1) - y) < 1e-3) {
                return v;
            }
        }
        throw new AssertionError("no point at (" + x + ", " + y + ")");
    }

    private String clickText(IntersectionView v) {
        // Clicking a point shows the shared info view, whose text is returned for content checks.
        v.performClick();
        TextView info = (TextView) act.getIntersectInfoView();
        assertEquals(View.VISIBLE, info.getVisibility());
        return info.getText().toString();
    }

    /** Colours of the strokes the graph draws, in order. */
    private List<Integer> strokes() {
        final List<Integer> colors = new ArrayList<Integer>();
        // A Canvas subclass records the paint colour of each drawPath call, one per stroke, and
        // ignores other drawing.
        graph.draw(new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                colors.add(paint.getColor());
            }
        });
        return colors;
    }

    @Test
    public void circleHasTwoBranchesAndItsCenter() throws Exception {
        // The symja text starts with an empty line before the equation.
        draw("x^{2}+y^{2}=4", "\\nx^2+y^2==4");
        assertEquals(1, act.getFuncNum());
        assertEquals("x^{2}+y^{2}=4" + hex(0), act.getFunctionColorStr());
        int c = ScaleGraphView.mColors[0];
        // Two strokes of the same colour, one for each branch of the circle.
        assertEquals(Arrays.asList(c, c), strokes());
        // upper and lower branch, closed at the sides, nothing inside
        assertTrue(act.pointInOnGraph(0, 2, 0, 0.05f));
        assertTrue(act.pointInOnGraph(0, -2, 0, 0.05f));
        assertTrue(act.pointInOnGraph(-2, 0, 0, 0.05f));
        assertFalse(act.pointInOnGraph(0, 0, 0, 0.05f));
        // The centre is the only fixed special point of a circle.
        assertEquals(1, graph.getFixSepcialPoints(0).size());
        String text = clickText(pointAt(true, 0, 0));
        assertTrue(text, text.startsWith("(0, 0)") && text.contains("圆心"));
        // (2, 0) is where the circle meets the x axis, which is an ordinary intersection.
        assertTrue(clickText(pointAt(false, 2, 0)).contains("1与x轴的交点"));
        // a tap on the graph hides the info again
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        graph.onTouchEvent(down);
        graph.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.GONE, act.getIntersectInfoView().getVisibility());
    }

    @Test
    public void twoLinesIntersectAndLegendHidesOne() throws Exception {
        draw("y=2x+1\\newline y=-x+4", "y==2*x+1\\ny==-x+4");
        assertEquals(2, act.getFuncNum());
        // draw index 0 is the last line
        assertEquals(" y=-x+4" + hex(0) + "y=2x+1" + hex(1), act.getFunctionColorStr());
        assertEquals(Arrays.asList(ScaleGraphView.mColors[0], ScaleGraphView.mColors[1]), strokes());
        assertTrue(act.pointInOnGraph(0, 4, 0, 0.05f));
        // The third argument picks the function: index 0 is y=-x+4 (4 at x=0), and index 1 is
        // y=2x+1 (1 at x=0).
        assertTrue(act.pointInOnGraph(0, 1, 1, 0.05f));
        // Solving 2x+1 = -x+4 gives x = 1 and y = 3.
        IntersectionView cross = pointAt(false, 1, 3);
        assertEquals(View.VISIBLE, cross.getVisibility());
        assertTrue(clickText(cross).contains("1,2的交点"));
        // y=2x+1 meets the x axis at x = -0.5.
        assertTrue(clickText(pointAt(false, -0.5f, 0)).contains("2与x轴的交点"));

        // Hiding legend entry 0 drops its colour tag and its stroke, and hides every point that
        // depends on it: the crossing and the x intercept at (4, 0).
        act.onClickLegend(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(act.canShow(0));
        assertEquals(" y=-x+4$$y=2x+1" + hex(1), act.getFunctionColorStr());
        assertEquals(Arrays.asList(ScaleGraphView.mColors[1]), strokes());
        assertEquals(View.GONE, cross.getVisibility());
        assertEquals(View.GONE, pointAt(false, 4, 0).getVisibility());
        // The other line's x intercept stays visible.
        assertEquals(View.VISIBLE, pointAt(false, -0.5f, 0).getVisibility());
        // A second click restores the hidden line and its points.
        act.onClickLegend(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, cross.getVisibility());
    }

    @Test
    public void parabolaVertexAndFocus() throws Exception {
        draw("y=x^{2}", "\\ny==x^2");
        // A parabola gets two fixed points, its vertex and its focus.
        assertEquals(2, graph.getFixSepcialPoints(0).size());
        // Writing x² = 4py with p = 0.25 puts the focus at (0, 0.25).
        assertTrue(clickText(pointAt(true, 0, 0.25f)).contains("焦点"));
        assertTrue(clickText(pointAt(true, 0, 0)).contains("顶点"));
    }

    @Test
    public void invalidLinesAreLeftOutAndNothingDrawableFails() throws Exception {
        // a+b has no plottable form, so it is dropped without showing a warning.
        draw("a+b\\newline y=x", "a+b\\ny==x");
        assertEquals(1, act.getFuncNum());
        assertEquals(" y=x" + hex(0), act.getFunctionColorStr());
        assertEquals(View.GONE, act.findViewById(R.id.ll_graph_warn_tip).getVisibility());

        // lines before the last ten are left out, and the legend stops there
        StringBuilder latex = new StringBuilder("y=x"), symja = new StringBuilder("y==x");
        for (int i = 0; i < 9; i++) {
            latex.append("\\newline a");
            symja.append("\\na");
        }
        draw(latex + "\\newline y=2x", symja + "\\ny==2*x");
        assertEquals(1, act.getFuncNum());
        assertEquals(" y=2x" + hex(0), act.getFunctionColorStr());

        // 1/x is plotted but shows the not-precise warning.
        draw("y=\\frac{1}{x}", "\\ny==1/x");
        assertEquals(1, act.getFuncNum());
        TextView warn = (TextView) act.findViewById(R.id.ll_graph_warn_tip);
        assertEquals(View.VISIBLE, warn.getVisibility());
        assertEquals(act.getString(R.string.toast_graph_notprecise), warn.getText().toString());

        // x²+y² = -1 has no real points, so nothing is plotted and the cannot-draw tip shows.
        draw("x^{2}+y^{2}=-1", "\\nx^2+y^2==-1");
        assertEquals(0, act.getFuncNum());
        TextView tip = (TextView) act.findViewById(R.id.ll_graph_warn_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(act.getString(R.string.toast_graph_cannotdraw), tip.getText().toString());
    }

    /** Every label of axis d sits where the common mapping puts its value. */
    private void assertLabelsConsistent(AxisLabelView.AxisPosInfo info) {
        // Only visible labels are checked, with a tolerance of half a pixel.
        for (int i = 0; i < act.getAxisCnt(X); i++) {
            AxisLabelView v = act.getSortedAxisAt(X, i);
            if (v.getVisibility() == View.VISIBLE) {
                assertEquals(v.getPos(X), info.Coor2DispX(v.getLabel()), 0.5f);
            }
        }
        for (int i = 0; i < act.getAxisCnt(Y); i++) {
            AxisLabelView v = act.getSortedAxisAt(Y, i);
            if (v.getVisibility() == View.VISIBLE) {
                assertEquals(v.getPos(Y), info.Coor2DispY(v.getLabel()), 0.5f);
            }
        }
    }

    @Test
    public void dragAndPinchMoveTheAxesUnderTheCurves() throws Exception {
        draw("y=2x+1\\newline y=-x+4", "y==2*x+1\\ny==-x+4");
        IntersectionView cross = pointAt(false, 1, 3);
        AxisLabelView.AxisPosInfo before = new AxisLabelView.AxisPosInfo(act, 0, 0, 0);
        // Screen positions of x=1 and y=3 before the drag, taken from the activity's current
        // mapping.
        float x1 = before.Coor2DispX(1), y3 = before.Coor2DispY(3);

        long t = SystemClock.uptimeMillis();
        // A drag from (100, 100) to (160, 160) moves by 60 px along each axis.
        graph.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        graph.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 140, 130, 0));
        graph.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 160, 160, 0));
        graph.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 160, 160, 0));
        settle();
        AxisLabelView.AxisPosInfo after = new AxisLabelView.AxisPosInfo(act, 0, 0, 0);
        // The mapping must shift by exactly the drag distance.
        assertEquals(x1 + 60, after.Coor2DispX(1), 0.5f);
        assertEquals(y3 + 60, after.Coor2DispY(3), 0.5f);
        assertLabelsConsistent(after);
        cross = pointAt(false, 1, 3);
        // The crossing view's left and top sit 50 px before the screen point it marks.
        assertEquals(after.Coor2DispX(1), cross.getX() + 50, 0.5f);
        assertEquals(after.Coor2DispY(3), cross.getY() + 50, 0.5f);

        float unit = act.getLabelUnit(X);
        for (int i = 0; i < 3; i++) {
            // Three 1.5× zooms about (200, 200) make 3.375× in total, which adjustImage then
            // applies.
            graph.scale(1.5f, 200, 200);
        }
        graph.adjustImage();
        settle();
        AxisLabelView.AxisPosInfo zoomed = new AxisLabelView.AxisPosInfo(act, 0, 0, 0);
        // The pivot keeps its graph coordinate across the zoom.
        assertEquals(after.Disp2CoorX(200), zoomed.Disp2CoorX(200), 1e-3f);
        assertEquals(after.Disp2CoorY(200), zoomed.Disp2CoorY(200), 1e-3f);
        // Zooming in makes the label step smaller.
        assertTrue(act.getLabelUnit(X) < unit);
        // The Y unit is the negated X unit, because screen y grows downwards.
        assertEquals(-act.getLabelUnit(X), act.getLabelUnit(Y), 0);
        assertLabelsConsistent(zoomed);
        cross = pointAt(false, 1, 3);
        assertEquals(zoomed.Coor2DispX(1), cross.getX() + 50, 0.5f);
        assertTrue(act.pointInOnGraph(1, 3, 0, 0.05f));
    }

    @Test
    public void farNegativePointKeepsItsSign() throws Exception {
        draw("y=x", "\\ny==x");
        // The axis mapping is set directly before adding a point far off screen at (-5000, -5000).
        IntersectionView.setAxisInfo(0, 100, 1000, 0, 0);
        IntersectionView.setAxisInfo(1, 100, -1000, 0, 0);
        String text = clickText(act.addIntersect(-5000, -5000, false, ""));
        act.examineAxisVisibility();
        // The text must show both coordinates in short exponent form with their minus signs, and
        // must not treat the point as the origin.
        assertTrue(text, text.startsWith("(-5e+03, -5e+03)") && !text.contains("原点"));
    }

    @Test
    public void replacedAxisArrayIsRead() throws Exception {
        draw("y=x", "\\ny==x");
        // The X label array is reversed and swapped in; getAxisAt must read the new array rather
        // than the old one.
        AxisLabelView[] old = act.getAxisArray(X), reversed = new AxisLabelView[old.length];
        for (int i = 0; i < old.length; i++) {
            reversed[i] = old[old.length - 1 - i];
        }
        act.setAxisArray(X, reversed);
        assertSame(reversed[0], act.getAxisAt(X, 0));
    }

    @Test
    public void chooserDialogAskedForOffTheUiThread() throws Exception {
        draw("y=x", "\\ny==x");
        final ImgTxtChooserDialog[] got = new ImgTxtChooserDialog[1];
        // Asks for the dialog from a plain thread, and the call must still return a dialog.
        Thread asker = new Thread(() -> got[0] = act.getImgTxtChooserDialog());
        asker.start();
        // waitFor ends once the asking thread has finished.
        PageTestSupport.waitFor(() -> !asker.isAlive());
        assertNotNull(got[0]);
    }

    @Test
    public void shareSavesThePictureForTheChooser() throws Exception {
        draw("y=x", "\\ny==x");
        File f = new File(Consts.TMP_FILE_NAME);
        // Deleting any earlier file makes sure the size check sees a fresh write.
        f.delete();
        assertTrue(act.onOptionsItemSelected(new RoboMenuItem(R.id.action_share)));
        // The picture is written off the UI thread, so the test waits until the file is non-empty.
        PageTestSupport.waitFor(() -> f.length() > 0);
        assertTrue(f.length() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        // After the file is written, the chooser dialog must be showing once the looper is idled.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ImgTxtChooserDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
