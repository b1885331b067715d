/*
 * Wraps DrawerLayout with its drawer fixed to the START edge. The no-argument helpers pass
 * Gravity.START to the gravity-taking methods of the base class. While the drawer is closed, touch
 * interception returns false, so the touch is passed on to the child views.
 */
package com.youdao.calculator.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

public class CustomDrawerLayout extends DrawerLayout {

    public CustomDrawerLayout(Context context) {
        this(context, null);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Touches are only intercepted while the drawer is open; any exception is swallowed.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret = false;
        try {
            if (isDrawerOpen()) {
                ret = super.onInterceptTouchEvent(ev);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * The one edge used by every helper below.
     */
    final int mDrawerGravity = Gravity.START;

    public boolean isDrawerOpen() {
        return super.isDrawerOpen(mDrawerGravity);
    }

    public void closeDrawer() {
        super.closeDrawer(mDrawerGravity);
    }

    public void setDrawerShadow(int shadow) {
        super.setDrawerShadow(shadow, mDrawerGravity);
    }

    public void openDrawer() {
        super.openDrawer(mDrawerGravity);
    }

}
