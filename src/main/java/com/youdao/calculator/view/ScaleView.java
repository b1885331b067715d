/*
 * Routes each touch event either to a drag GestureDetector or to a ScaleGestureDetector and turns
 * their callbacks into overridable hooks. Single-finger events go to the drag detector unless a
 * pinch ended less than TouchUp2to1FingerGap milliseconds ago, which stops the finger left over
 * from a pinch from being read as a drag. Drags call translate, pinches call scale with the focus
 * point, and the end of either calls adjustImage. An UP that was not a drag calls onClick.
 */
package com.youdao.calculator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;

import com.youdao.calculator.R;

public class ScaleView extends View {
    protected static final int DEFAULT_ANIMAT_DURATION = 500;
    protected ScaleGestureDetector mScaleDetector;
    protected GestureDetector mDragDetector;
    protected final Transformation mTransformation = new Transformation();
    protected AnimationSet mAnimSet;
    protected boolean mIsScrolling = false;
    /**
     * Time the last pinch ended, or -1 when none is pending.
     */
    protected long scaleEndTime = -1;
    protected boolean mFillWindow = true;
    /**
     * Static, so one nine-float array is shared by every ScaleView.
     */
    protected static float[] matrixValues = new float[9];

    public ScaleView(Context context) {
        this(context, null);
    }

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        mDragDetector = new GestureDetector(getContext(), new DragListener());
    }

    public void animateTo(final float scaleFrom, final float scaleTo,
                          final float xFrom, final float xTo, final float yFrom, final float yTo,
                          final int duration) {

    }

    public void scaleAnimAt(float scaleTo, float pivotX, float pivotY, int duration) {

    }

    public void animateTo(final float triggerScale, final float pivotX, final float pivotY,
                          final int duration) {

    }

    public void translateAnimTo(final float xFrom, final float xTo, final float yFrom,
                                final float yTo, final int duration) {

    }

    public void translateAnimTo(final float xTo, final float yTo, final int duration) {

    }

    public void translateTo(int Px, int Py) {

    }

    public void translate(float distanceX, float distanceY) {
        invalidate();
    }

    public void scale(float scaleFactor, float centerX, float centerY) {
        invalidate();
    }

    public void layoutImageCenter(boolean fill) {
        this.mFillWindow = fill;
        // Uses the 500 ms default duration after storing the fill flag.
        layoutImageCenter(DEFAULT_ANIMAT_DURATION);
    }


    public void layoutImageCenter() {
        layoutImageCenter(true);
    }

    public void layoutImageCenter(int duration) {

    }

    public void adjustImage() {
    }

    @Override
    protected void onDraw(Canvas canvas) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With a gap of 200 ms, a pinch ending at t=1000 sends a one-finger MOVE at t=1100 to the
        // scale detector and one at t=1250 to the drag detector, which also resets scaleEndTime. A
        // DOWN always passes, and with scaleEndTime at -1 the difference is always large.
        if ((ev.getPointerCount() < 2)
                && (ev.getAction() == MotionEvent.ACTION_DOWN || System.currentTimeMillis()
                - scaleEndTime > getResources().getInteger(R.integer.TouchUp2to1FingerGap))) {
            scaleEndTime = -1;
            mDragDetector.onTouchEvent(ev);
            // UP ends a drag when onScroll has set mIsScrolling, and a tap otherwise.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                if (this.mIsScrolling) {
                    onDragEnd();
                } else {
                    onClick();
                }
            }
        } else {
            mScaleDetector.onTouchEvent(ev);
        }

        // Claiming every event keeps the rest of each gesture coming to this view.
        return true;
    }

    protected void onDragEnd() {
        // Cleared before adjustImage so the next UP without scrolling counts as a click.
        mIsScrolling = false;
        adjustImage();
    }

    protected void onClick() {

    }

    protected class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Opens the window in which onTouchEvent keeps single-finger events away from the drag
            // detector.
            scaleEndTime = System.currentTimeMillis();

            adjustImage();
        }

    }

    protected class DragListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            mIsScrolling = true;
            // GestureDetector gives distances as old minus new position, so they are negated to
            // move content with the finger.
            translate(-distanceX, -distanceY);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double taps are consumed with no further action.
            return true;
        }
    }
}
