/*
 * Draws one dashed graph axis line with a dot and a numeric label, as a horizontal line
 * (HORIZONTAL_MODE) or a vertical line (VERTICAL_MODE). The view is placed in its parent through
 * its margins, not by translation. The coordinate along the line places the dot and text and sets
 * the measured length, so changing it calls requestLayout. The coordinate across the line becomes
 * a margin in refreshView. A one-shot global layout listener calls refreshView once the view has a
 * non-zero size and then shows it. AxisPosInfo snapshots the first sorted X and Y axes of
 * CalculatorGraphActivity to map display pixels to coordinate values linearly and back.
 */
package com.youdao.calculator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.youdao.calculator.R;
import com.youdao.calculator.activities.calculator.CalculatorGraphActivity;
import com.youdao.calculator.utils.StringUtils;

public class AxisLabelView extends View {

    /**
     * Placeholder text and a NaN value until one of the setText overloads runs; getLabel returns
     * NaN before that.
     */
    private String mText = "UNINIT";
    private float mTextValue = Float.NaN;

    /**
     * DOT_SIZE is the length in pixels of the thick dot stroke, and the text margins below are
     * built from it.
     */
    private final static int DOT_SIZE = 10;
    private final static int TEXT_MARGIN = 2;
    private final static int MARGIN_X = DOT_SIZE;
    private final static int MARGIN_Y = DOT_SIZE;

    public final static int HORIZONTAL_MODE = 0x100, VERTICAL_MODE = 0x101;

    /**
     * Static, so every instance overwrites it from resources in initPaint; the last value read is
     * shared by all labels and used in onMeasure.
     */
    private static int LINE_WIDTH = 2;

    private Paint linePaint = null;
    private Paint dotPaint = null;
    private Paint textPaint = null;

    public AxisLabelView(Context context) {
        this(context, null);
    }

    /**
     * Positions start at zero and the View's own translation is reset; the real placement comes
     * later from setX/setY and refreshView.
     */
    public AxisLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();

        addLayoutMonitor();

        mPositionY = 0;
        mPositionX = 0;
        // super is needed because this class's setX/setY only store a position and never move the
        // View.
        super.setX(0);
        super.setY(0);

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, 0, 0, 0);
            setLayoutParams(layoutParams);
        }
    }

    private void addLayoutMonitor() {
        // Registered again on every real change of direction mode, so each registration does one
        // refresh once the layout has a real size.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // A zero-size pass would produce wrong margins in refreshView, so the listener
                // stays registered until a sized layout arrives.
                if (getWidth() == 0 || getHeight() == 0) {
                    return;
                }
                refreshView();
                // Pairs with setDirectionMode, which hides the view until this refresh has placed
                // it.
                setVisibility(View.VISIBLE);
                // The removal method was renamed in API 16; the older name is deprecated, hence
                // the suppressed warning.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    AxisLabelView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    AxisLabelView.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    private void initPaint() {
        // Fallback dot-to-line width ratio; if the resource lookup throws, LINE_WIDTH stays at its
        // previous value and ratio stays 2.
        int ratio = 2;
        try {
            LINE_WIDTH = getContext().getResources().getDimensionPixelOffset(
                    R.dimen.graphAxisWidth);
            ratio = getContext().getResources().getInteger(R.integer.graphAxisWidthRatio);
        } catch (Exception e) {
            e.printStackTrace();
        }

        linePaint = new Paint();
        linePaint.setColor(0xFF848B90);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(LINE_WIDTH);
        // Dashes of 5 px on and 5 px off, with the pattern shifted by 1 px.
        linePaint.setPathEffect(new DashPathEffect(new float[] {
                5, 5, 5, 5
        }, 1));

        dotPaint = new Paint();
        dotPaint.setColor(0xFF6B7176);
        // The dot is a line drawn with this thicker stroke, e.g. LINE_WIDTH 2 and ratio 2 give a 4
        // px wide dot.
        dotPaint.setStrokeWidth(LINE_WIDTH * ratio);
        dotPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint
                .setTextSize(getResources().getDimensionPixelSize(R.dimen.text_axis_label));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Converts the position across the line into a margin so that the view's centre line lands on
     * it. Does nothing until the view has a size.
     */
    public void refreshView() {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            float top;
            float left;
            if (mDirectionMode == HORIZONTAL_MODE) {
                // Example: mPositionY 300 and height 90 give a top margin of 255, so the line
                // drawn at height/2 sits at y=300.
                top = mPositionY - getHeight() / 2;
                ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, (int) top, 0, 0);
            } else if (mDirectionMode == VERTICAL_MODE) {
                left = mPositionX - getWidth() / 2;
                ((ViewGroup.MarginLayoutParams) layoutParams).setMargins((int) left, 0, 0, 0);
            }

            setLayoutParams(layoutParams);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("mDirectionMode=");
        // Any mode other than HORIZONTAL_MODE is shown as "ver".
        builder.append(mDirectionMode == HORIZONTAL_MODE ? "hor" : "ver");

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            builder.append(",");
            builder.append("margins=");
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) layoutParams;
            builder.append(lp.leftMargin);
            builder.append(",");
            builder.append(lp.topMargin);
        }
        builder.append(",");
        builder.append("x=");
        // getX is the stored axis position, while super.getX is the View's real on-screen x, so
        // both are printed.
        builder.append(getX());
        builder.append(",");
        builder.append(super.getX());
        builder.append(",");
        builder.append("y=");
        builder.append(getY());
        builder.append(",");
        builder.append(super.getY());
        builder.append(",");
        builder.append("mAdjustHBound=");
        builder.append(mAdjustHBound);
        builder.append(",");
        builder.append("mAdjustVBound=");
        builder.append(mAdjustVBound);
        return builder.toString();
    }

    private boolean mAdjustHBound = false, mAdjustVBound = false;

    /**
     * Only zero versus non-zero matters: a non-zero value makes onDraw put a horizontal label to
     * the right of the dot.
     */
    public void setAdjustHBound(int right) {
        if (right != 0) {
            mAdjustHBound = true;
        } else {
            mAdjustHBound = false;
        }
    }

    /**
     * A non-zero value makes onDraw put a vertical label above the dot instead of below.
     */
    public void setAdjustVBound(int bottom) {
        if (bottom != 0) {
            mAdjustVBound = true;
        } else {
            mAdjustVBound = false;
        }
    }

    private float mPositionY, mPositionX;

    public float getX() {
        return mPositionX;
    }

    /**
     * In horizontal mode x runs along the line and sets the measured width, so a relayout is
     * needed; in vertical mode x is across the line and only the margin changes.
     */
    public void setX(float x) {
        mPositionX = x;
        if (mDirectionMode == HORIZONTAL_MODE) {
            requestLayout();
        } else if (mDirectionMode == VERTICAL_MODE) {
            refreshView();
        }
    }

    public float getY() {
        return mPositionY;
    }

    public Float getPos(AxisDirect direct) {
        Float ret = null;
        switch (direct) {
            case Y:
                ret = getY();
                break;
            case X:
                ret = getX();
                break;
            default:
                break;
        }

        return ret;
    }

    public float getLabel() {
        return mTextValue;
    }

    public void setPos(AxisDirect direct, float pos) {
        switch (direct) {
            case Y:
                setY(pos);
                break;
            case X:
                setX(pos);
                break;
            default:
                break;
        }
    }

    /**
     * Mirror of setX: y is across a horizontal line (margin only) and along a vertical line
     * (height changes, so relayout).
     */
    public void setY(float y) {
        mPositionY = y;
        if (mDirectionMode == HORIZONTAL_MODE) {
            refreshView();
        } else if (mDirectionMode == VERTICAL_MODE) {
            requestLayout();
        }
    }

    public void setText(String text) {
        mText = text;
        // mText is assigned before parsing, so a non-numeric string still changes mText even
        // though parseFloat throws and mTextValue keeps its old value.
        mTextValue = Float.parseFloat(text);
        requestLayout();
    }

    public void setText(float num, String format) {
        mTextValue = num;
        mText = String.format(format, num);
        requestLayout();
    }

    public void setText(float num) {
        mTextValue = num;
        // Four significant digits, e.g. 1.5f gives "1.500" before StringUtils.replaceTailZeros is
        // applied.
        mText = String.format("%.4g", num);
        mText = StringUtils.replaceTailZeros(mText, true);
        requestLayout();
    }

    public void setText(int num, String format) {
        mTextValue = num;
        mText = String.format(format, num);
        requestLayout();
    }

    public void setText(int num) {
        setText(num, "%d");
    }

    private int mDirectionMode = HORIZONTAL_MODE;

    /**
     * Only acts on a real change to one of the two mode constants. The view is hidden until the
     * newly added layout listener refreshes it.
     */
    public void setDirectionMode(int mode) {
        if (mDirectionMode != mode && (mode == HORIZONTAL_MODE || mode == VERTICAL_MODE)) {
            setVisibility(View.GONE);
            mDirectionMode = mode;
            addLayoutMonitor();
            requestLayout();
        }
    }

    /**
     * A Y value is marked by a horizontal line and an X value by a vertical one, hence the crossed
     * mapping.
     */
    public void setDirectionMode(AxisDirect direct) {
        switch (direct) {
            case Y:
                setDirectionMode(HORIZONTAL_MODE);
                break;
            case X:
                setDirectionMode(VERTICAL_MODE);
                break;
            default:
                break;
        }
    }

    public int getDirectionMode(int mode) {
        return mDirectionMode;
    }

    public boolean isDirectionMode(AxisDirect direct) {
        boolean ret = false;
        if (mDirectionMode == HORIZONTAL_MODE) {
            if (direct == AxisDirect.Y)
                ret = true;
        } else {
            if (direct == AxisDirect.X)
                ret = true;
        }
        return ret;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int height = getHeight();
        final int width = getWidth();

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Full text line height; it is used to centre the text vertically on the line.
        float mFontHeight = (fontMetrics.bottom - fontMetrics.top);

        // 1. drawAxis
        // 2. drawText

        Rect rect = new Rect();

        if (mText != null) {
            textPaint.getTextBounds(mText, 0, mText.length(), rect);
        }

        if (mDirectionMode == HORIZONTAL_MODE) {
            Path p;
            p = new Path();
            p.moveTo(0, height / 2);
            p.lineTo(width, height / 2);
            canvas.drawPath(p, linePaint);
            // The dot is a DOT_SIZE-long segment ending at mPositionX on the centre line.
            canvas.drawLine(mPositionX - DOT_SIZE, height / 2, mPositionX, height / 2, dotPaint);

            // The zero label marks the origin axis: the dashed line is overdrawn solid, and the
            // text sits left of the dot and below the line.
            if (mText.equals("0")) {
                canvas.drawLine(0, height / 2, width, height / 2, dotPaint);
                canvas.drawText(mText, mPositionX - (rect.width() + MARGIN_X + MARGIN_Y + TEXT_MARGIN),
                        height / 2 + mFontHeight / 2 + MARGIN_Y, textPaint);
            } else {
                // Text ends rect.width()+22 px left of the dot (10+10+2), or starts 10 px right of
                // it when mAdjustHBound is set.
                canvas.drawText(
                        mText,
                        mPositionX
                                + (mAdjustHBound ? MARGIN_X
                                        : -(rect.width() + MARGIN_X + MARGIN_Y + TEXT_MARGIN)),
                        height / 2 + mFontHeight / 2 - fontMetrics.bottom, textPaint);
            }
        } else if (mDirectionMode == VERTICAL_MODE) {
            Path p;
            p = new Path();
            p.moveTo(width / 2, 0);
            p.lineTo(width / 2, height);
            canvas.drawPath(p, linePaint);
            // The vertical dot runs from MARGIN_X above mPositionY down to mPositionY.
            canvas.drawLine(width / 2, mPositionY - MARGIN_X, width / 2, mPositionY, dotPaint);

            // On a vertical axis the zero label draws only a solid line and no text.
            if (mText.equals("0")) {
                canvas.drawLine(width / 2, 0, width / 2, height, dotPaint);
            } else {
                // Text is centred on the line. Below the dot the baseline is mPositionY+10-top
                // (top is negative, so the glyphs clear the dot); with mAdjustVBound it is moved
                // above the dot.
                canvas.drawText(
                        mText,
                        width / 2 - rect.width() / 2,
                        mPositionY
                                + (mAdjustVBound ? -MARGIN_X - MARGIN_Y - DOT_SIZE - 2 * rect.height()
                                        - fontMetrics.bottom - TEXT_MARGIN : MARGIN_X - fontMetrics.top),
                        textPaint);
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int mWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int mHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int mScreenWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int mScreenHeight = MeasureSpec.getSize(heightMeasureSpec);

        // 1.estimate ScreenWidth and Screen height
        int mCurrentMeasuredWidth = mScreenWidth;
        int mCurrentMeasuredHeight = mScreenHeight;

        // An EXACTLY spec is used as given; otherwise the size is derived from the axis position
        // and the text.
        switch (mWidthMode) {
            case MeasureSpec.EXACTLY:
                mCurrentMeasuredWidth = mScreenWidth;
                break;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
            default:

                Rect rect = new Rect();
                if (mText != null) {
                    textPaint.getTextBounds(mText, 0, mText.length(), rect);
                }
                if (mDirectionMode == HORIZONTAL_MODE) {
                    // A horizontal axis is measured only as wide as its dot position, e.g.
                    // mPositionX 250 gives a width of 250.
                    mCurrentMeasuredWidth = (int) mPositionX;
                } else if (mDirectionMode == VERTICAL_MODE) {
                    // A vertical axis is as wide as its text plus 2 px each side, but never
                    // narrower than the line width.
                    mCurrentMeasuredWidth = Math.max(rect.width() + TEXT_MARGIN * 2, LINE_WIDTH);
                }
                break;
        }

        switch (mHeightMode) {
            case MeasureSpec.EXACTLY:
                mCurrentMeasuredHeight = mScreenHeight;
                break;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
            default:
                Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                int mFontHeight = (int) (fontMetrics.bottom - fontMetrics.top);

                if (mDirectionMode == HORIZONTAL_MODE) {
                    // Three text line heights, leaving room for the label above or below the
                    // centre line.
                    mCurrentMeasuredHeight = mFontHeight * 3;
                } else if (mDirectionMode == VERTICAL_MODE) {
                    // Reaches to the dot plus one text line, a margin and the line width, so the
                    // label below the dot fits.
                    mCurrentMeasuredHeight = (int) (mPositionY + mFontHeight + MARGIN_Y + LINE_WIDTH);
                }
                break;
        }

        setMeasuredDimension(mCurrentMeasuredWidth, mCurrentMeasuredHeight);
    }

    public static enum AxisDirect {
        X, Y
    };

    /**
     * Linear mapping between display pixels and graph coordinates, anchored at the first sorted
     * axis in each direction.
     */
    public static class AxisPosInfo {
        final float ybias = 0;

        public float x0 = 0, xlabel0 = 0, xratio = 1;
        public float yratio = 1, y0 = 0, ylabel0 = 0;
        private float adjustY = 0;
        private float transX = 0, transY = 0;

        public float getAdjustY() {
            return adjustY;
        }

        public boolean ratioDiffWith(AxisPosInfo info) {
            // Exact float comparison of both scale ratios; the anchors are not compared.
            return !(this.xratio == info.xratio && this.yratio == info.yratio);
        }

        @Override
        public String toString() {
            return "axis trX=" + transX + ", trY=" + transY + ", x0=" + x0 + ", xlabel0=" + xlabel0
                    + ", y0=" + y0 + ", ylabel0=" + ylabel0 + ", r:" + xratio + "," + yratio;
        }

        public AxisPosInfo(CalculatorGraphActivity activity,
                float transX, float transY, float adjustY) {
            try {
                this.transX = transX;
                this.transY = transY;
                this.adjustY = adjustY;
                // x0 is the anchor axis's display position minus the translation, and xlabel0 is
                // the value printed on that axis.
                AxisLabelView AXz = activity.getSortedAxisAt(AxisLabelView.AxisDirect.X, 0);
                this.x0 = AXz.getPos(AxisLabelView.AxisDirect.X) - transX;
                this.xlabel0 = AXz.getLabel();
                // Pixels per label unit, taken as the activity's getPosUnit divided by its
                // getLabelUnit.
                this.xratio = activity.getPosUnit(AxisDirect.X)
                        / activity.getLabelUnit(AxisDirect.X);
                AXz = activity.getSortedAxisAt(AxisLabelView.AxisDirect.Y, 0);
                this.yratio = activity.getPosUnit(AxisDirect.Y)
                        / activity.getLabelUnit(AxisDirect.Y);
                // ybias is a constant 0, so only transY is subtracted.
                this.y0 = AXz.getPos(AxisLabelView.AxisDirect.Y) - ybias - transY;
                this.ylabel0 = AXz.getLabel();
            } catch (Throwable t) {
                t.printStackTrace();
                this.x0 = 0;
                this.xlabel0 = 0;
                this.xratio = 1;
                this.yratio = 1;
                this.y0 = 0;
                this.ylabel0 = 0;
            }
        }

        /**
         * Example: x0 100, xratio 50 and xlabel0 0 give Disp2CoorX(200) = (200-100)/50 = 2, and
         * Coor2DispX(2) = 2*50+100 = 200.
         */
        public float Disp2CoorX(float dispX) {
            return (dispX - this.x0) / this.xratio + this.xlabel0;
        }

        public float Disp2CoorY(float dispY) {
            return (dispY - this.y0) / this.yratio + this.ylabel0;
        }

        public float Coor2DispX(float CoorX) {
            return (CoorX - this.xlabel0) * this.xratio + this.x0;
        }

        public float Coor2DispY(float CoorY) {
            return (CoorY - this.ylabel0) * this.yratio + this.y0;
        }
    }
}
