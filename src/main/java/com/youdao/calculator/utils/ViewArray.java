package com.youdao.calculator.utils;

import com.youdao.calculator.view.IntersectionView;

import java.util.ArrayList;

/**
 * List of point markers on the graph. Changed and walked on the UI thread only.
 */
public class ViewArray extends ArrayList<IntersectionView> {
}
