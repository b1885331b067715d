/*
 * Adds nothing to AutoLineLayout: it measures, wraps and places children by the same rule, with
 * the same default 4 dp margins.
 */
package com.youdao.calculator.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Lays the share targets out left to right and wraps them onto further lines: the same flow as
 * {@link AutoLineLayout}.
 */
public class MultipleLineLayout extends AutoLineLayout {

    public MultipleLineLayout(Context context) {
        super(context);
    }

    public MultipleLineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
