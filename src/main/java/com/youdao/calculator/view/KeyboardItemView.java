/*
 * Key cell that inflates its own item layout and sets its height from its measured width, unless a
 * fixed height was given at construction.
 */
package com.youdao.calculator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.youdao.calculator.R;

public class KeyboardItemView extends FrameLayout {

	private float mAspectRatio = 1.25f;
	/**
	 * A negative value means the height is derived from the width; only the height constructor
	 * sets it.
	 */
	private int mHeight = -1;
	
	public KeyboardItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.view_keyboard_item, this, true);
	}

	public KeyboardItemView(Context context) {
		this(context, null);
	}
	
	public KeyboardItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public KeyboardItemView(Context context, int height) {
		this(context, null);
		mHeight = height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// A width of 300 with ratio 1.25 gives a height of 240. The children are then remeasured
		// to exactly that height, and if that fails they are retried at a fixed 120.
		int height = mHeight < 0 ? (int)(getMeasuredWidth() / mAspectRatio) : mHeight;
		try {
		    measureChildren(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		} catch (Throwable e) {
		    e.printStackTrace();
		    measureChildren(widthMeasureSpec, MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(getMeasuredWidth(), height);
	}
}
