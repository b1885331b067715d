/*
 * A GridView that forces its measured size. The height comes from the layout-param height scaled
 * by an integer percent resource and is passed on with AT_MOST. The width comes from the window
 * width scaled by one of two percent resources and is passed on with EXACTLY. The touch listener
 * only logs and returns false, so the GridView still handles every touch.
 */
package com.youdao.calculator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.youdao.calculator.R;
import com.youdao.calculator.utils.DeviceUtils;

public class CustomKeyboardGrid extends GridView {

    public CustomKeyboardGrid(Context context) {
        this(context, null);
    }

    public CustomKeyboardGrid(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomKeyboardGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("CustomKeyboardGrid", "onTouch, action = " + event.getAction() + ", y=" + event.getY());
                // Returning false leaves the event unconsumed, so normal grid handling continues.
                return false;
            }
        });
    }

    private int specMode = MeasureSpec.AT_MOST;
    private int wantHeight = Integer.MAX_VALUE / 4;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // Multiplying before dividing keeps integer precision, e.g. 600 px at 80 percent gives
            // 480. If anything here throws, the incoming height spec is used unchanged.
            int keyBoardHeight = getLayoutParams().height;
            int keyboardHeightPercent = getResources().getInteger(R.integer.keyboardHeightPercent);
            keyBoardHeight *= keyboardHeightPercent;
            keyBoardHeight /= 100;

            heightMeasureSpec = MeasureSpec.makeMeasureSpec(keyBoardHeight, specMode);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        int pagerWidth = DeviceUtils.getWindowWidth(getContext());
        // A single column uses its own percent resource, e.g. a 1080 px window at 90 percent gives
        // an exact width of 972.
        if (getNumColumns() == 1) {
            pagerWidth *= getResources().getInteger(R.integer.keyboardPagerSingleWidthPercent);
        } else {
            pagerWidth *= getResources().getInteger(R.integer.keyboardPagerWidthPercent);
        }
        pagerWidth /= 100;

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(pagerWidth, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * wantHeight is four fifths of the window width but at least a third of the window height,
     * e.g. 1080 by 1920 gives 864. It is 1000 if either lookup throws.
     */
    private void initWantHeight() {
        try {
            int windowWidth = DeviceUtils.getWindowWidth(getContext());
            int windowHeight = DeviceUtils.getWindowHeight(null);
            wantHeight = windowWidth * 4 / 5;
            if (wantHeight < windowHeight / 3) {
                wantHeight = windowHeight / 3;
            }
        } catch (Throwable e) {
            wantHeight = 1000;
        }
    }

}
