/*
 * Name strings for injected interfaces. TUTORIAL_INJECTOR is the same string as HISTORY_INJECTOR,
 * so changing the history name changes both.
 */
package com.youdao.calculator.constant;

public class InjectConsts {

	public static final String CALC_INJECTOR = "__Symja";
	public static final String HISTORY_INJECTOR = "__HistoryCtrl";
	public static final String TUTORIAL_INJECTOR = HISTORY_INJECTOR;
	public static final String GRAPH_INJECTOR = "__LegendCtrl";
	public static final String CALC_RESULT_INJECTOR = "_symja_result";
	public static final String HISTORY_INTERFACE = "__History";
}
