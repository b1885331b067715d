/*
 * Maps an integer method id to its label string resource through a 128-slot table filled once in
 * the static block. Slots never assigned, or assigned null, return null.
 */
package com.youdao.calculator.constant;

import com.youdao.calculator.R;

public class MethodInterpret {
	// indexed by method id, holds the string resource of the method's label
	private static Integer[] names = new Integer[128];
	static {
		names[101] = R.string.op_24game;
		names[0] = null;
		// Slot 5 holds 0 rather than a resource id, so getResId(5) returns 0, not null, and
		// callers must handle 0 on its own.
		names[5] = 0;
		names[1] = null;
		names[2] = null;
		names[10] = R.string.op_integrate;
		names[11] = R.string.op_diff;
		names[12] = R.string.op_expand;
		names[13] = R.string.op_decompose;
		names[14] = R.string.op_DINTE;
		names[15] = R.string.op_CALC;
		names[19] = R.string.op_LIMIT;
		names[99] = null;
		names[23] = R.string.op_SOLVEINEQ;
		names[24] = R.string.op_SOLVEINEQ2;
		names[21] = R.string.op_solve;
		names[22] = R.string.op_SOLVE2;
		names[25] = R.string.op_DRAW;
	}

	public static Integer getResId(int id) {
		Integer res = null;
		try {
             // An id below 0 or above 127 throws, the exception is swallowed, and null is
             // returned. For example, getResId(200) returns null.
             res = names[id];
        } catch (ArrayIndexOutOfBoundsException e) {}
		return res;
	}
}
