/*
 * Shows one keyboard page as grid cells: the grid asks for the count and one view per position,
 * and each view's text is set from that position's KeyboardModel label.
 */
package com.youdao.calculator.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.youdao.calculator.R;
import com.youdao.calculator.model.KeyboardModel;
import com.youdao.calculator.view.KeyboardItemView;

import java.util.List;

/**
 * Key cells of one keyboard page. Clicks are left to the grid's item click listener.
 */
public class KeyboardGridAdapter extends BaseAdapter {
    /**
     * The list passed in is kept and read on every call; the count and labels come from it, so it
     * must not be null.
     */
    private List<KeyboardModel> mPage;
    /**
     * The fixed height given to every newly built cell view.
     */
    private int mItemHeight;

    public KeyboardGridAdapter(List<KeyboardModel> page, int itemHeight) {
        mPage = page;
        mItemHeight = itemHeight;
    }

    @Override
    public int getCount() {
        return mPage.size();
    }

    @Override
    public Object getItem(int position) {
        return mPage.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled convertView is reused as is, so only new cells are built with mItemHeight;
        // the text below is set on both kinds.
        if (view == null)
            view = new KeyboardItemView(parent.getContext(), mItemHeight);
        // The item view must contain keyboard_item_text, or the cast and setText fail.
        TextView tv = (TextView) view.findViewById(R.id.keyboard_item_text);
        tv.setText(mPage.get(position).getLabel());
        return view;
    }
}
