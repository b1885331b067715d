/*
 * Hosts the calculator keyboard: it inflates view_keyboard, finds the vertical pager, loads the
 * "keyboard" JSON asset into pages of KeyboardModel for that pager, and wires every ImageButton it
 * finds to report its tag to one OnKeyBoardListener. A click sends the key once, and holding any
 * key except clear starts a background thread that keeps posting the same key to the UI thread
 * until the finger lifts. The pager gets the same listener and, once it exists, the
 * CalculatorFragment. onMeasure sizes the keyboard as fixed percentages of the window.
 */
package com.youdao.calculator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.youdao.calculator.R;
import com.youdao.calculator.fragments.CalculatorFragment;
import com.youdao.calculator.model.KeyboardModel;
import com.youdao.calculator.utils.DeviceUtils;
import com.youdao.calculator.utils.Utils;
import com.youdao.calculator.utils.ViewUtils;

import java.util.List;

public class KeyboardLayout extends LinearLayout {
    private final static String TAG = KeyboardLayout.class.getSimpleName();
    /**
     * Null until onFinishInflate looks it up.
     */
    private WrappedVerticalViewPager mViewPager;
    /**
     * Keeps a fragment set before inflation so initKeyboard can hand it to the pager once the
     * pager exists.
     */
    private CalculatorFragment mFrag = null;

    public KeyboardLayout(Context context) {
        this(context, null);
    }

    public KeyboardLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.view_keyboard, this, true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Records the incoming specs first; the size that counts comes from the super.onMeasure
        // call at the end, which uses the exact specs built below.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        int heightSpec = MeasureSpec.getMode(heightMeasureSpec);
        // An unbounded height lets each child report its natural height in the two loops below,
        // which keep the largest in maxHeight.
        int childMeasuredHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED);
        int maxHeight = mViewPager.getMeasuredHeight();
        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = this.getChildAt(i);
            child.measure(widthMeasureSpec, childMeasuredHeightMeasureSpec);
            int childHeight = child.getMeasuredHeight();
            if (childHeight > maxHeight)
                maxHeight = childHeight;
        }
        childCount = mViewPager.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = mViewPager.getChildAt(i);
            child.measure(widthMeasureSpec, childMeasuredHeightMeasureSpec);
            int childHeight = child.getMeasuredHeight();
            if (childHeight > maxHeight)
                maxHeight = childHeight;
        }
        // Height is a fixed share of the window: for a 1920-pixel window and a
        // keyboardHeightScreenPercent of 40, 1920 * 40 / 100 gives exactly 768. Multiplying before
        // dividing keeps integer truncation to one step.
        heightMeasureSpec = MeasureSpec
                .makeMeasureSpec(
                        DeviceUtils.getWindowHeight(getContext())
                                * getResources()
                                .getInteger(R.integer.keyboardHeightScreenPercent)
                                / 100, MeasureSpec.EXACTLY);
        int windowWidth = DeviceUtils.getWindowWidth(null);
        // Width follows the same rule with keyboardWidthPercent, e.g. 1080 * 90 / 100 = 972. Both
        // specs are EXACTLY, so children are laid out in that box whatever the parent asked for.
        int widthSpec = MeasureSpec.makeMeasureSpec(windowWidth
                * getResources().getInteger(R.integer.keyboardWidthPercent)
                / 100, MeasureSpec.EXACTLY);
        super.onMeasure(widthSpec, heightMeasureSpec);
    }

    public void setActivePage(int position) {
        mViewPager.setCurrentItem(position);
        setActiveIndicator(position);
    }
    public void disablePager(){
        // Returns to the first page before locking swiping, so the keyboard is not left on another
        // page with no way to swipe back.
        mViewPager.setCurrentItem(0);
        mViewPager.setScrollable(false);
    }
    public void enablePager(){
        mViewPager.setScrollable(true);
    }

    public void setActiveIndicator(int pageIndex) {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mViewPager = (WrappedVerticalViewPager) findViewById(R.id.view_pager_keyboard);
        initKeyboard();
    }

    private OnKeyBoardListener mOnKeyBoardListener;

    public void setOnKeyBoardListener(OnKeyBoardListener onKeyBoardListener) {
        mOnKeyBoardListener = onKeyBoardListener;
        // The pager gets the same listener, so key presses from these buttons and events from the
        // pager reach one receiver.
        mViewPager.setOnKeyBoardListener(onKeyBoardListener);
    }

    /**
     * Receives each key's tag as the token; both paths in this layout pass isImageToken as false.
     */
    public static interface OnKeyBoardListener {
        public void onKey(String token, boolean isImageToken);

        public void onKeyboardPageSelected(int pageIndex);
    }

    private void initKeyboard() {
        if (mFrag != null) {
            mViewPager.setFragment(mFrag);
        }
        // The asset is parsed as a list of pages, each a list of KeyboardModel; the pager only
        // gets them when parsing returns a non-null result.
        String jsonStr = Utils.getFromAssets(getContext(), "keyboard");
        List<List<KeyboardModel>> keyboard = new Gson().fromJson(jsonStr,
                new TypeToken<List<List<KeyboardModel>>>() {
                }.getType());
        if (keyboard != null)
            mViewPager.setSubViews(keyboard);

        // Repeats the pressed key at a fixed interval while the key is held down
        final OnTouchListener onToucher = new OnTouchListener() {
            // Shared with the repeat thread. Setting it to null on UP or CANCEL, or starting a
            // newer thread on the next DOWN, is what stops the loop.
            volatile String pressedTag = null;
            volatile Thread thread = null;
            // Set by the repeat thread once it has posted a key and cleared at the start of every
            // touch event; onTouch returns it.
            boolean ret = false;

            @Override
            public boolean onTouch(final View v, MotionEvent e) {
                int action = e.getAction();
                Log.d(TAG, "KeyboardLayout.onTouch, action = " + action + ", y=" + e.getY());
                this.ret = false;

                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        // Every ImageButton given this listener needs a tag, or toString throws
                        // here.
                        pressedTag = v.getTag().toString();
                        // Each DOWN starts a fresh thread and overwrites the field, so a thread
                        // from an earlier press sees itself replaced and exits at its next check.
                        thread = new Thread() {

                            @Override
                            public void run() {
                                try {
                                    while (pressedTag != null) {
                                        // The first repeat comes only after one full
                                        // keyPressInterval, so a tap released sooner sends just
                                        // the single key from the click listener.
                                        sleep(getResources().getInteger(
                                                R.integer.keyPressInterval));
                                        // Copied so the posted Runnable sends the key seen at this
                                        // step, even if UP clears pressedTag before the Runnable
                                        // runs.
                                        final String tag = pressedTag;
                                        if (tag == null || thread != this) {
                                            break;
                                        }
                                        // Posted to the UI thread, with no null check. A listener
                                        // must be set before a key is held.
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mOnKeyBoardListener.onKey(tag, false);
                                            }
                                        });
                                        ret = true;
                                    }
                                } catch (Throwable e) {
                                    // Any failure, including an interrupted sleep, ends the repeat
                                    // loop for this press.
                                    e.printStackTrace();
                                }
                            }
                        };
                        thread.start();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // The thread sees this when it wakes from its current sleep, so no key is
                        // posted after the finger lifts.
                        pressedTag = null;
                        break;
                }
                // A false result lets the button's own touch handling run, which is what delivers
                // the click on UP.
                return ret;
            }
        };

        // Collects the ImageButtons under this layout after the pager has been given the keyboard
        // data.
        List<View> imageButtons = ViewUtils.getViewInstances(this, ImageButton.class);

        for (View v : imageButtons) {
            v.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    Log.d(TAG, "KeyboardLayout.onClick");
                    // Unlike the repeat path, a click with no listener set is dropped quietly.
                    if (mOnKeyBoardListener != null) {
                        String tag = v.getTag().toString();
                        mOnKeyBoardListener.onKey(tag, false);
                    }
                }
            });
            // The clear key, matched by comparing its tag with the keyboard_clear string, fires on
            // click only and never repeats while held.
            if (!v.getTag().equals(getResources().getString(R.string.keyboard_clear)))
                v.setOnTouchListener(onToucher);
        }

    }

    /**
     * keyboard用calculatorFragment
     */
    public void setKeyboardFragment(CalculatorFragment frag) {
        // Passed on at once when the pager already exists; otherwise initKeyboard applies it.
        mFrag = frag;
        if (mViewPager != null) {
            mViewPager.setFragment(frag);
        }
    }

}
