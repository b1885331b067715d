/*
 * A ScrollView subclass with no behaviour of its own; its three constructors pass their arguments
 * straight to ScrollView, so it can be created in code or inflated from XML, with or without a
 * style attribute.
 */
package com.youdao.calculator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scrolling frame of the share chooser's app list; ImgTxtChooserDialog caps its height.
 */
public class CustomScrollView extends ScrollView {

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
