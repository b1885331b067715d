/*
 * Shows the calculator's keyboard pages stacked top to bottom and scrolls them by laying out its
 * children again, not through the view's own scroll offset. setSubViews must run first: it
 * inflates one child per page and fills the cumulative row table that positions and scroll limits
 * depend on. Pages below a resource-defined count are plain grids, and later pages are line grids
 * inside a container with a label column. scrollTo stores a custom offset and requests a layout,
 * and onLayout then places each child shifted up by that offset and reports the visible child
 * range to the fragment. Touch handling takes vertical drags away from the key grids, clamps the
 * drag to the content and, on release, may start a Scroller fling that computeScroll replays
 * through the same scrollTo.
 */
package com.youdao.calculator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.youdao.calculator.R;
import com.youdao.calculator.adapter.KeyboardGridAdapter;
import com.youdao.calculator.fragments.CalculatorFragment;
import com.youdao.calculator.model.KeyboardModel;
import com.youdao.calculator.utils.DeviceUtils;

import java.util.List;

public class WrappedVerticalViewPager extends ViewGroup {
    protected static final String TAG = "WrapVerticalViewPager";
    protected static boolean DEBUG = true;
    /**
     * Height in pixels of one key row, set by setSubViews. Each page's start offset is a row count
     * multiplied by this value.
     */
    protected int mCellHeight = 1; 
    protected int mPageGapHeight = 1;
    /**
     * Cumulative row counts with pageCnt + 1 entries: entry i is the first row of page i, and the
     * last entry is the total row count.
     */
    protected int[] pageStartLine;
    private boolean scrollable = true;
    protected Scroller mScroller = null;
    /**
     * Pages whose index is below this value use the grid layout, and later pages use the line
     * layout.
     */
    protected int styleThreshold = 1;
    protected CalculatorFragment mFrag = null;
    /**
     * Vertical offset applied by onLayout. View.getScrollY is never changed.
     */
    protected int mCustomScrollY = 0;
    KeyboardLayout.OnKeyBoardListener mOnKeyBoardListener = null;
    protected int mMoveThres = 5;
    float mTouchY = 0;
    /**
     * Start time of the current velocity window. Together with totalDy it measures recent finger
     * speed for a fling.
     */
    long mTouchTime = -1;
    float totalDy = 0;
    protected boolean mIsBeingDragged;
    /**
     * Content height inside the padding, recorded by onLayout. Before the first layout it is 0,
     * which makes maxY in onTouchEvent too large.
     */
    protected int wholeHeight;
    public WrappedVerticalViewPager(Context context) {
        this(context, null);
    }
    
    public WrappedVerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        mScroller = new Scroller(context);
    }
    
    @Override
    public void scrollTo(int x, int y) {
        // Direct calls stop any running fling before moving.
        scrollTo(x, y, true);
    }

    /**
     * @param disableScroller 是否需要终止Scroller的动画效果。当由Scroller动画终止时，为了防止重复调用一次abortAnimation()，指定disableScroller = false
     */
    public void scrollTo(int x, int y, boolean disableScroller) {
        // When scrolling is disabled the offset stays unchanged, but a running fling is still
        // aborted if disableScroller is set.
        if (scrollable) {
            mCustomScrollY = y;
            // The offset only takes effect in onLayout, so a layout pass is needed to move the
            // children.
            requestLayout();
        }
        if (disableScroller) {
            mScroller.abortAnimation();
        }        
    }
    
    @Override
    public void computeScroll()
    {
        // Advances the fling. Passing false keeps scrollTo from aborting the animation that is
        // supplying this position, so each layout pass moves the pages further until the Scroller
        // finishes.
        if(mScroller.computeScrollOffset()) {
            Log.d("scroll", "v=" + mScroller.getCurrVelocity() + ", currY=" + mScroller.getCurrY() + ", getFinalY=" + mScroller.getFinalY());
            scrollTo(0, mScroller.getCurrY(), false);
        }
    }
    
    public final int getCustomScrollY() {
        return mCustomScrollY;
    }
    
    public boolean isScrollable() {
        return scrollable;
    }
    
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }
    
    protected int getPageStartLine(int page) {
        // Valid for 0..pageCnt, and only after setSubViews has filled the table.
        return pageStartLine[page];
    }
    
    public int getCurrentItemY(int i) {
        // Each page before page i adds one gap plus its rows. For example, with gap 10, row height
        // 100 and 4 rows before page 1, the result is 10 + 400 = 410.
        return mPageGapHeight * i + getPageStartLine(i) * mCellHeight;
    }
    
    public void setCurrentItem(int i) {
        // Jumps without animation, then reports the page to the listener.
        scrollTo(0, getCurrentItemY(i));
        if (mOnKeyBoardListener != null) mOnKeyBoardListener.onKeyboardPageSelected(i);
    }
    
    public void setFragment(CalculatorFragment f) {
        mFrag = f;
    }
    
    public void setOnKeyBoardListener(final KeyboardLayout.OnKeyBoardListener onKeyBoardListener) {
        this.mOnKeyBoardListener = onKeyBoardListener;
    }
    
    public void setSubViews(List<List<KeyboardModel>> keyboardLists) {
        styleThreshold = getContext().getResources().getInteger(R.integer.keyboardGridPages);
        int pageCnt = keyboardLists.size();
        // One extra entry so that the last entry holds the running total of rows after the loop.
        pageStartLine = new int[pageCnt + 1];
        pageStartLine[0] = 0;
        mPageGapHeight = getResources().getDimensionPixelOffset(R.dimen.keyboardPageGapHeight);
        int width = DeviceUtils.getWindowWidth(getContext());
        // Keyboard width as a percentage of the window width. For example, 90 with a 1080 window
        // gives 972.
        width = getResources().getInteger(R.integer.keyboardPagerWidthPercent)*  width / 100;
        int itemHeight = getResources().getInteger(R.integer.keyboard_item_height);
        for (int i = 0; i < pageCnt; i++) {
            final List<KeyboardModel> page = keyboardLists.get(i);
            ViewGroup subView;
            GridView gridView;
            int numColumns;

            if (i < styleThreshold) {
                gridView = (GridView) LayoutInflater.from(getContext()).inflate(R.layout.view_keyboard_grid, this, false);
                subView = gridView;
                numColumns = getResources().getInteger(R.integer.keyboardGridColumnCnt);
                // The row height is derived from the width only when the resource gives none.
                // After the first grid page sets it, later pages keep that value.
                if (itemHeight <= 0) {
                    itemHeight = width / getResources().getInteger(R.integer.keyboardGridRatio);
                    // 加上分割线的高度
                    itemHeight += getResources().getDimensionPixelOffset(R.dimen.keyboard_small_divider);
                }
            } else {
                gridView = (GridView) LayoutInflater.from(getContext()).inflate(R.layout.view_keyboard_line, this, false);
                numColumns = getResources().getInteger(R.integer.keyboardLineColumnCnt);
                // A line page puts its grid inside a container view that is added as the child, so
                // subView and gridView differ here.
                subView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.math_keyboard_page4func, this, false);
            }                        
            // The last page processed sets the shared row height, and every page uses the same
            // itemHeight.
            mCellHeight = itemHeight;    
            ViewGroup.LayoutParams params = gridView.getLayoutParams();
            KeyboardGridAdapter adapter = new KeyboardGridAdapter(page, itemHeight);
            // Tells the listener whether the key came from any page other than the first.
            final boolean fromSlideBack = i > 0;
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {                    
                    // Any exception from the listener is printed and swallowed, including a
                    // NullPointerException when no listener has been set.
                    try {
                        mOnKeyBoardListener.onKey(page.get(pos).getSymbol(), fromSlideBack);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                
            });
            gridView.setAdapter(adapter);
            // Rows rounded up, multiplied by row height, then scaled by a percentage. For example,
            // 20 keys in 5 columns at 120 px and 100 percent give 4 × 120 = 480.
            params.height = (adapter.getCount() + numColumns - 1) / numColumns * itemHeight * getResources().getInteger(R.integer.keyboardSubviewHeightPercent) / 100;            
            
            View labelView;
            if (i < styleThreshold) {
                addView(subView, params);                
            } else {                
                int keyWidth = width;
                LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(keyWidth, LayoutParams.MATCH_PARENT);
                subView.addView(gridView, subParams);
                addView(subView, params);
                
                labelView = subView.findViewById(R.id.key_labels_group);
                if (labelView != null) {
                    int gapWidth = getResources().getDimensionPixelSize(R.dimen.keyboard_divider_adjust);
                    // The label column takes two fifths of the keyboard width minus a divider
                    // adjustment. For example, 1000 × 2 / 5 - 4 = 396.
                    LinearLayout.LayoutParams subParams1 = new LinearLayout.LayoutParams(width * 2 /5 - gapWidth, LayoutParams.MATCH_PARENT);
                    labelView.setLayoutParams(subParams1);
                }
            }
            // Adds this page's rounded-up row count. For example, 7 keys in 5 columns add 2 rows.
            pageStartLine[i + 1] = (adapter.getCount() + numColumns - 1) / numColumns + pageStartLine[i];
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        int width = r - l;
        int height = b - t;
        int paddingLeft = this.getPaddingLeft();
        int paddingTop = this.getPaddingTop();
        int paddingRight = this.getPaddingRight();
        int paddingBottom = this.getPaddingBottom();
        int scrollY = getCustomScrollY();
        Log.d(TAG, "onLayout, scrollY = " + scrollY);
        
        wholeHeight = height - paddingTop - paddingBottom;
        // Children start above the top padding by the custom offset, so a larger offset moves the
        // content up.
        int childPos = paddingTop - scrollY;
        int rowCnt = getContext().getResources().getInteger(R.integer.keyboardGridRowCnt);
        int gapAdjust = getContext().getResources().getInteger(R.integer.keyboardGapAdjust);
        
        // The drag threshold scales with the visible height. For example, 1200 / (10 × 5) = 24 px,
        // and the minimum is 1.
        mMoveThres = wholeHeight / (getContext().getResources().getInteger(R.integer.keyboardMoveThreshold) * rowCnt);
        if (mMoveThres < 1) {
            mMoveThres = 1;
        }
        
        // -2 and count + 2 mean unset. After the loop, -1 or a real index marks the start.
        int visibleStartI = -2, visibleEndI = count + 2;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                int childLeft = paddingLeft;
                int childTop = childPos;
                int childRight;
                int childBottom;
                int oneChildHeight;
                int childWidth = child.getMeasuredWidth();
                oneChildHeight = child.getMeasuredHeight();
                if (child instanceof CustomKeyboardGrid) {
                    CustomKeyboardGrid ckg = (CustomKeyboardGrid) child;
                    KeyboardGridAdapter adapter = (KeyboardGridAdapter)ckg.getAdapter();
                    int itemCnt = adapter.getCount();
                    int columnCnt = ckg.getNumColumns();
                    int needRowCnt = (itemCnt + columnCnt - 1) / columnCnt; 
                    // Recomputes the grid height from rows instead of the measured height.
                    // needRowCnt / columnCnt is integer division, so 4 rows with 5 columns add no
                    // gapAdjust, while 6 rows add it once.
                    oneChildHeight = mCellHeight * needRowCnt + mPageGapHeight + needRowCnt / columnCnt * gapAdjust;
                }                
                childPos += oneChildHeight;                

                childRight = childLeft + childWidth;
                childBottom = childTop + oneChildHeight;                               

                child.layout(childLeft, childTop, childRight, childBottom);                
                if (childTop > t) {
                    // The first child whose top is below t sets the start to the child before it,
                    // because that child may still show across the top edge.
                    if (visibleStartI < -1) {
                        visibleStartI = i - 1;
                    }
                    // Only the first child below b sets the end, because after that visibleEndI is
                    // i - 1, which is smaller than any later i.
                    if (childTop > b && visibleEndI >= i) {
                        visibleEndI = i - 1;
                    }
                }
            }                    
        }
        // If no child top passed t but the content still reaches past t, the last child is the one
        // showing.
        if (visibleStartI < -1 && childPos > t) {
            visibleStartI = count - 1;
        }
        if (mFrag != null) {
            mFrag.adjustActiveKeyBookdart(visibleStartI, visibleEndI);
        }
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        float eY = ev.getY();
        Log.d(TAG, "onInterceptTouchEvent, action = " + action + ", y=" + eY + ", isBeingDragged=" + mIsBeingDragged);
  
        switch (action) {
        case MotionEvent.ACTION_MOVE: {
            float dy = eY - mTouchY;
            // Small movements are left to the key grids, and a larger vertical move claims the
            // gesture for scrolling.
            if (dy < mMoveThres && dy > -mMoveThres) {
                break;
            }
            mTouchY = eY;
            mIsBeingDragged = true;
            break;
        }

        case MotionEvent.ACTION_DOWN: {
            mTouchY = eY;
            break;
        }

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            /* Release the drag */
            mIsBeingDragged = false;
        }

        Log.d(TAG, "onInterceptTouchEvent, ret=" + mIsBeingDragged);
        // Once a drag is detected, true is returned until UP or CANCEL, so later moves go to
        // onTouchEvent.
        return mIsBeingDragged;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        float newY = ev.getY();
        Log.d(TAG, "onTouchEvent, action = " + action + ", y=" + newY);

        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            // Touches starting on a screen edge are refused, so the rest of that gesture is not
            // delivered here.
            if (ev.getEdgeFlags() != 0) {
                Log.d(TAG, "onTouchEvent, ret = false");
                return false;
            }
            mTouchY = newY;
            mTouchTime = System.currentTimeMillis();
            totalDy = 0;
            Log.d(TAG, "onTouchEvent, ACTION_DOWN, mTouchY = " + mTouchY);

            // Returning true from DOWN keeps the following events of the gesture coming to this
            // view.
            mIsBeingDragged = true;
            break;
        }
        case MotionEvent.ACTION_UP: {
            mIsBeingDragged = false;
            Log.d(TAG, "onTouchEvent, ACTION_UP:");
            // fall through: the final move is applied before a possible fling
        }
        case MotionEvent.ACTION_MOVE: {
            long touchTime = System.currentTimeMillis();
            // dy is truncated to whole pixels, and mTouchY only advances when dy is non-zero, so
            // sub-pixel movement builds up instead of being lost.
            int dy = (int) (newY - mTouchY);
            totalDy += dy;
            // A downward finger move (positive dy) lowers the offset and shows content higher up.
            int newScrollY = getCustomScrollY() - dy;
            // Total row height minus the visible height plus one gap per table entry. For example,
            // 6 × 100 - 400 + 3 × 10 = 230.
            int maxY = mCellHeight * pageStartLine[pageStartLine.length - 1] - wholeHeight
                    + pageStartLine.length * mPageGapHeight;

            if (dy != 0) {
                Log.d(TAG, "onTouchEvent, ACTION_MOVE, mTouchY = " + mTouchY
                        + ", newY=" + newY + ", newScrollY = " + newScrollY);
                mTouchY = newY;
                if (newScrollY < 0) {
                    Log.d(TAG, "onTouchEvent, ACTION_MOVE, newScrollY = "
                            + newScrollY);
                    newScrollY = 0;
                } else if (newScrollY > maxY) {
                    Log.d(TAG, "onTouchEvent, ACTION_MOVE, newScrollY = "
                            + newScrollY + ", maxY = " + maxY);
                    newScrollY = maxY;
                }

                // This also aborts any running fling, so dragging stops an animation in progress.
                scrollTo(0, newScrollY);
            }

            if (action == MotionEvent.ACTION_UP) {
                long interval = touchTime - mTouchTime;
                Log.d(TAG, "onTouchEvent, ACTION_UP, dy = " + totalDy + ", interval = " + interval);
                boolean isInertia = false;
                // A fling needs 1 to 500 ms in the current window and at least 10 px of travel.
                boolean tooFast = interval < 1;//防止除以0
                boolean tooSlow = interval > 500;
                boolean shortDistance = Math.abs(totalDy) < 10;
                if (!tooFast && !tooSlow && !shortDistance) {
                    isInertia = true;
                }
                if (isInertia) {
                    int flingMax = 0, flingMin = 0;
                    // Offset where the first line-style page begins. A fling is held at this
                    // boundary when it starts on the far side.
                    int gap = getCurrentItemY(styleThreshold);
                    
                    if (totalDy > 0) {
                        flingMin = 0;
                        if (newScrollY >= gap) {
                            // When flinging toward the top from inside the line pages, the fling
                            // stops just before the gap above them instead of running back into
                            // the grid pages.
                            flingMin = gap - mPageGapHeight;
                        }
                        flingMax = maxY; 
                    } else {
                        // Shifted by the visible height so the limit puts the end of the grid
                        // pages at the bottom edge. For example, 410 - 400 = 10.
                        gap -= wholeHeight;
                        flingMax = maxY;
                        if (newScrollY < gap) {
                            flingMax = gap;
                        }
                        flingMin = 0; 
                    }                
                    
                    Log.d(TAG, "onTouchEvent, fling, flingMin = " + flingMin + ", flingMax = " + flingMax + ", newScrollY = " + newScrollY);
                    // Speed in pixels per second taken from the recent window, negated because
                    // finger travel is opposite to the offset. For example, 60 px in 100 ms gives
                    // -600.
                    mScroller.fling(0, newScrollY, 0, (int) (-totalDy * 1000 / interval), 0, 0, flingMin, flingMax);
                }
                totalDy = 0;
            }
            // Restarts the velocity window after 100 ms once it has gathered more than 10 px, so a
            // fling reflects recent speed rather than the whole drag.
            if (touchTime - mTouchTime > 100 && (totalDy > 10 || totalDy < -10)) {
                totalDy = 0;
                mTouchTime = touchTime;
            }
            break;
        }
        case MotionEvent.ACTION_CANCEL:
            mIsBeingDragged = false;
            break;
        }

        Log.d(TAG, "onTouchEvent, ret = false");

        // False after UP or CANCEL, true during a drag.
        return mIsBeingDragged;
    }
    
    private static final int[] LAYOUT_ATTRS = new int[] {
        android.R.attr.layout_gravity
    };
}
