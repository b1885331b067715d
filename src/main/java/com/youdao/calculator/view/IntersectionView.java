/*
 * Draws a single marked point on a function graph and, when tapped, shows a text box describing
 * it. Axis scale and origin live in static arrays that setAxisInfo fills and every instance
 * shares, so all points map coordinates to screen positions the same way in refreshDisp. Each view
 * is offset so its drawn circle sits at that screen position, and a global layout listener makes
 * it visible once it has a size. A tap inside CalculatorGraphActivity formats the coordinate and
 * adds origin, special-point and intersection notes from the activity. It may instead mark the
 * point invalid, which hides the circle and shrinks the view to zero size.
 */
package com.youdao.calculator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.youdao.calculator.R;
import com.youdao.calculator.activities.calculator.CalculatorGraphActivity;
import com.youdao.calculator.utils.StringUtils;
import com.youdao.calculator.utils.ViewArray;

public class IntersectionView extends View {
	protected static float[] mUnit = {0, 0}; // pixel per unit;
	protected static int[] mLabelPrecision = {0, 0}; // decimal places of the axis label text
	protected static double[] mPrecision = {0, 0}; // coordinates below this are shown as 0
	/**
	 * Coordinate on each axis that maps to the screen position stored at the same index of
	 * mBasePos.
	 */
	protected static float[] mBaseCoord = {0, 0};
	protected static float[] mBasePos = {0, 0};
	/**
	 * A single paint shared by all points, created by the first init.
	 */
	protected static Paint mPaint = null;
	protected static int LINEWIDTH = 5;
	/**
	 * Offset from the view's top-left corner to the circle centre: refreshDisp subtracts it and
	 * onDraw draws there, so the circle lands on mDisp.
	 */
	protected static int mPosOffset = 50;
	protected static int mRadis = 5;
	protected static int mTouchableDiameter = 100;
	/**
	 * Cleared when a tap finds nothing to explain the point; onDraw then skips the circle and
	 * onMeasure reports zero size.
	 */
	private boolean valid = true;
	/*
	 * index of x and y in mCoord / mDisp
	 */
	public final int X = 0;
	public final int Y = 1;
	protected float[] mCoord = {0, 0}; // [X],[Y] value
	protected float[] mDisp = {0, 0}; // on-screen position

	int precisionInside = 2;
	/**
	 * Extra digits added to every format precision, read from an integer resource.
	 */
	int precisionAdjust = getContext().getResources().getInteger(
			R.integer.precisionAdjust);
	protected View mInfoView = null;
	/**
	 * Note shown for this point, either when it is tapped or when another tapped point lies near
	 * it in a special-point list.
	 */
	protected String mExtraInfo = "";

	public IntersectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		addLayoutMonitor();

		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView sv = null;
				CalculatorGraphActivity act = null;
				// Proceeds only when hosted by CalculatorGraphActivity with an info text view;
				// otherwise the tap does nothing.
				if (IntersectionView.this.getContext() instanceof CalculatorGraphActivity) {
					act = (CalculatorGraphActivity) IntersectionView.this
							.getContext();
					sv = (TextView) act.getIntersectInfoView();
				}
				if (sv != null) {
					View hl = act.getIntersectHighLight();
					int halfw = hl.getWidth() / 2;
					int halfh = hl.getHeight() / 2;
					// Centres the highlight on the point; the text stays hidden while it is
					// rebuilt and repositioned.
					hl.setX(mDisp[X] - halfw);
					hl.setY(mDisp[Y] - halfh);
					hl.setVisibility(View.VISIBLE);
					sv.setVisibility(View.INVISIBLE);
						try {
							StringBuilder coordTxt = new StringBuilder("("); // coord
							boolean onXaxis = false;
							boolean onYaxis = false;
							for (int d = 0; d < 2; ++d) {
								String t = "";
								// Fixed decimals are used while the label precision is not
								// negative. A negative precision, which happens when labelUnit is
								// at least 1000, instead switches to significant digits, and
								// values under mPrecision in size print as 0.
								if (mLabelPrecision[d] >= 0) {
									t = StringUtils
											.replaceTailZeros(
													String.format(
															"%."
																	+ (mLabelPrecision[d] + precisionAdjust)
																	+ "f", mCoord[d]),
															true);
									coordTxt.append(t);
									// An X printed as 0 means the point lies on the Y axis, and a
									// Y printed as 0 means the X axis; both together add the
									// origin note.
									if (t.equals("0")) {
										if (d == X){
											onYaxis = true;
										}else{
											onXaxis = true;
										}
									}
								} else {
									if (Math.abs(mCoord[d]) < mPrecision[d]) {
										coordTxt.append("0");
										if (d == X){
											onYaxis = true;
										}else{
											onXaxis = true;
										}
									} else {
										t = String.format("%."
												+ (precisionInside + precisionAdjust)
												+ "g", mCoord[d]);
										coordTxt.append(StringUtils
												.replaceTailZeros(t,
														true));
									}
								}
								if (d == X) {
									coordTxt.append(", ");
								}
							}
							coordTxt.append(")");
							boolean hasOtherInfo = false;
							if (onXaxis&&onYaxis){
								coordTxt.append("\n原点");
								hasOtherInfo = true;
							}
							
							int funcNum = act.getFuncNum();
							
							// Appends the note of every special point, across all functions, that
							// lies within mPrecision of this point on both axes.
							for (int i=0;i<funcNum;++i){
								ViewArray fixSepcialPoints = act.getGraphView().getFixSepcialPoints(i);
								try{
									for (IntersectionView f : fixSepcialPoints) {
										if (near(f)) {
											hasOtherInfo = true;
											coordTxt.append(f.mExtraInfo);
										}
									}
								}catch(Throwable t){
									t.printStackTrace();
								}
							}
							
							// other info in the graph func
							StringBuilder intersectTxt = new StringBuilder();
							// Collects the 1-based numbers of functions passing within 0.05 of the
							// point, e.g. "1,3,", which becomes "1,3" once the trailing comma is
							// dropped.
							for (int i = 0; i < funcNum; ++i) {
								if (act.pointInOnGraph(mCoord[X],
										mCoord[Y], i, 0.05f)) {
									intersectTxt.append(i + 1 + ",");
								}
							}
							int l = intersectTxt.length();
							if (l > 0) {
								intersectTxt.delete(l - 1, l); // last ','
								if (onXaxis) {
									intersectTxt.append("与x轴");
								}
								// l is the length before the comma was removed, so with
								// single-digit numbers an l above 2 means at least two functions.
								// A single function is listed only when the point is also on the x
								// axis.
								if (l > 2 || onXaxis) {
									coordTxt.append("\n");
									coordTxt.append(intersectTxt + "的交点");
									hasOtherInfo = true;
								}
							}
							// With nothing found, the point is treated as stale: it shows a
							// notice, stops taking clicks and redraws without its circle.
							if (!hasOtherInfo) {
								coordTxt.append(mExtraInfo);
								coordTxt.append("\n因缩放精度误差位置不准了,点别处我就消失\n双指放大图像,交点会算的更准");
								valid = false;
								setClickable(false);
								postInvalidate();
							}
							
							sv.setText(coordTxt.toString());
						} catch (Throwable t) {
							// Any failure while formatting falls back to the raw coordinate pair.
							t.printStackTrace();
							sv.setText("(" + mCoord[X] + ", " + mCoord[Y] + ")");
						}

						// Places the box centred below the point, 2 * mRadis under its centre. It
						// uses margins when the parent supports them and setX/setY otherwise.
						ViewGroup.LayoutParams lp = sv.getLayoutParams();
						if (lp instanceof ViewGroup.MarginLayoutParams) {
							float newX = mDisp[X] - sv.getWidth() / 2;
							float newY = mDisp[Y] + (mRadis << 1);
							((ViewGroup.MarginLayoutParams) lp).setMargins(
									(int) newX, (int) newY, 0, 0);
							sv.setLayoutParams(lp);
						} else {
							float newX = mDisp[X] - sv.getWidth() / 2;
							float newY = mDisp[Y] + (mRadis << 1);
							sv.setX(newX);
							sv.setY(newY);
						}

						sv.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	public boolean isValid() {
		return valid;
	}

	/**
	 * Updates one axis and moves the view only along that axis.
	 */
	public void setmCoord(int d, float xy) {
		mCoord[d] = xy;

		refreshDisp(d);
	}

	public float getmCoord(int d) {
		return mCoord[d];
	}

	/**
	 * mDisp = mUnit * (coord - baseCoord) + basePos; for example, 100 px per unit, coord 2 and
	 * base 0 at 300 px give 500 px. The view is then shifted back by mPosOffset.
	 */
	public void refreshDisp() {
		for (int d = 0; d < 2; ++d) {
			mDisp[d] = mUnit[d] * (mCoord[d] - mBaseCoord[d]) + mBasePos[d];
		}
		super.setX(mDisp[X] - mPosOffset);
		super.setY(mDisp[Y] - mPosOffset);

		requestLayout();
	}

	protected void refreshDisp(int d) {
		mDisp[d] = mUnit[d] * (mCoord[d] - mBaseCoord[d]) + mBasePos[d];
		switch (d) {
		case X:
			super.setX(mDisp[X] - mPosOffset);
			break;
		case Y:
			super.setY(mDisp[Y] - mPosOffset);
			break;
		default:
			break;
		}
		requestLayout();
	}

	/**
	 * Sets the static scale for axis d, used by every point. The int cast truncates log10 toward
	 * zero: labelUnit 0.5 gives 0, so 2 label decimals and mPrecision 0.01, while labelUnit 1000
	 * gives 3, so precision -1 and mPrecision 10. mUnit is pixels per coordinate unit.
	 */
	public static void setAxisInfo(int d, float posUnit, float labelUnit,
			float baseCoord, float basePos) {
		
		int precision = (int) Math.log10(Math.abs(labelUnit));
		
		mLabelPrecision[d] = 2 - precision;
		mPrecision[d] = Math.pow(10, -mLabelPrecision[d]);
		mUnit[d] = posUnit / labelUnit;
		mBaseCoord[d] = baseCoord;
		mBasePos[d] = basePos;
	}
	public IntersectionView(Context c){
		this(c,null);
	}

	/**
	 * Returns true when the two points differ by at most mPrecision on every axis; it checks Y
	 * first, then X, and stops at the first miss.
	 */
	protected boolean near(IntersectionView another) {
		boolean ret = true;
		for (int d = mCoord.length - 1; d >= 0; --d) {
			if (Math.abs(mCoord[d] - another.mCoord[d]) > mPrecision[d]) {
				ret = false;
				break;
			}
		}
		return ret;
	}

	/**
	 * Once the view has a nonzero size, it refreshes, becomes visible and removes the listener so
	 * this runs only once.
	 */
	private void addLayoutMonitor() {
		getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (getWidth() != 0 && getHeight() != 0) {
							refreshView();
							setVisibility(View.VISIBLE);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								IntersectionView.this
										.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							} else {
								IntersectionView.this
										.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							}
						}
					}
				});
	}

	protected void refreshView() {
		if (getWidth() != 0 && getHeight() != 0) {
			requestLayout();
		}
	}

	/**
	 * Re-reads the shared static sizes on each construction; the paint keeps the stroke width and
	 * colour from the first call for all later points.
	 */
	private synchronized void init() {
		LINEWIDTH = this.getResources().getDimensionPixelSize(
				R.dimen.graphPointWidth);
		mRadis = this.getResources().getDimensionPixelSize(
				R.dimen.graphPointRadis);
		mTouchableDiameter = this.getResources().getDimensionPixelSize(
				R.dimen.graphPointTouchableDiameter);
		if (mPaint == null) {
			mPaint = new Paint();
			mPaint.setColor(this.getResources().getColor(R.color.gray_point));
			mPaint.setStrokeWidth(LINEWIDTH);
			mPaint.setStyle(Paint.Style.FILL);
		}
	}

	public void setmInfoView(View v) {
		mInfoView = v;
	}

	public void setExtraInfo(String i) {
		mExtraInfo = i;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (valid){
			canvas.drawCircle(mPosOffset, mPosOffset, mRadis, mPaint);
		}

	}

	/**
	 * Ignores the parent's specs: a valid point is a square of mTouchableDiameter + mPosOffset / 2
	 * (a 100 px diameter gives 125 px), and an invalid one is 0 by 0.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthmode = MeasureSpec.getMode(widthMeasureSpec);
		int heightmode = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int retw = 0, reth = 0;
		if (valid){
			retw = mTouchableDiameter + mPosOffset / 2;
		}
		reth = retw;
		setMeasuredDimension(retw, reth);
	}

}
