/*
 * String keys for values passed through Bundles between screens: a method label, a result, formula
 * text in LaTeX and in another format, an extra tip, and game numbers and time cost.
 */
package com.youdao.calculator.constant;

public class BundleConsts {
	public static final String BUNDLE_METHOD_LABEL = "method_label";
    public static final String BUNDLE_RESULT = "mResult";
    public static final String BUNDLE_SYMJA_LATEX = "latex_formula";
    public static final String BUNDLE_SYMJA_FORMAT = "symja_format";
    public static final String BUNDLE_SYMJA_EXTRATIP = "extratip";
    public static final String BUNDLE_GAME_NUMS = "game_numbers";
    public static final String BUNDLE_GAME_TIME = "game_timecost";
}
