/*
 * A LinearLayout that inflates view_game_num into itself and keeps its four number TextViews in a
 * list, in order. The setNums overloads fill them only when the input has exactly as many entries
 * as there are views; any other input, null included, is ignored. getText reads them back as one
 * string.
 */
package com.youdao.calculator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.calculator.R;

import java.util.ArrayList;
import java.util.List;

public class GameNumLayout extends LinearLayout {

    private List<TextView> mNumViews;

    public GameNumLayout(Context context) {
        this(context, null);
    }

    public GameNumLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameNumLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_game_num, this, true);
        initView();
    }

    private void initView() {
        mNumViews = new ArrayList<>();
        mNumViews.add((TextView) findViewById(R.id.game_num_1));
        mNumViews.add((TextView) findViewById(R.id.game_num_2));
        mNumViews.add((TextView) findViewById(R.id.game_num_3));
        mNumViews.add((TextView) findViewById(R.id.game_num_4));
    }

    public void setNums(String[] numStrings) {
        // A length other than four, or null, leaves every view unchanged rather than filling it
        // partly.
        if (numStrings != null && numStrings.length == mNumViews.size()) {
            int numSize = mNumViews.size();
            for (int i = 0; i < numSize; i++) {
                mNumViews.get(i).setText(numStrings[i]);
            }
        }
    }

    public void setNums(List<Integer> numList) {
        if (numList != null && numList.size() == mNumViews.size()) {
            int numSize = mNumViews.size();
            for (int i = 0; i < numSize; i++) {
                // Calls toString on each element, so a null entry would throw.
                mNumViews.get(i).setText(numList.get(i).toString());
            }
        }
    }

    public String getText() {
        StringBuilder builder = new StringBuilder();
        for (TextView t : mNumViews) {
            // Each number is followed by a space, giving for example "1 2 3 4 " with a trailing
            // space.
            builder.append(t.getText() + " ");
        }
        return builder.toString();
    }
}
