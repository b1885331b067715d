/*
 * Each constant pairs the function name passed to the engine with a string resource used for its
 * on-screen label, and the static arrays are fixed groups of these constants, one of them empty.
 * Numeric carries an empty function name, and when MathUtils.evaluate receives an empty function
 * the code is evaluated without being wrapped in any call.
 */
package com.youdao.calculator.symja;

import com.youdao.calculator.R;

public enum Method {
	/**
	 * INTEGRATE 积分
	 */
	Integrate("Integrate", R.string.op_integrate),
	
	/**
	 * DERIVATIVE 微分
	 */
    Derivative("Diff",R.string.op_diff),
	
	/**
	 * SOLVE 方程求解
	 */
    Solve("Solve",R.string.op_solve),
	

	/**
	 * DECOMPOSE 因式分解
	 */
    Decompose("Factor",R.string.op_decompose),

	/**
	 * EXPAND 展开
	 */
    Expand("Expand",R.string.op_expand),


	/**
	 * Numeric 近似
	 */
    Numeric("",R.string.op_num);
	
	public static final Method[] emptyMethods = new Method[] {};
	public static final Method[] nintegrateMethods = new Method[] { Numeric };
	public static final Method[] polynomialMethods = new Method[] { Decompose, Expand, Integrate,Derivative};

	public static final Method[] functionMethods = new Method[] { Integrate,Derivative};
	public static final Method[] solveMethods = new Method[] { Solve };

    private int dStringRes;
    private String symjaCode;

    private Method(String sCode, int dStringRes) {
        this.symjaCode = sCode;
        this.dStringRes = dStringRes;
    }

    public int getDisplayCode() {
        return this.dStringRes;
    }

    public String getSymjaCode() {
        return symjaCode;
    }
}
