/*
 * Single no-argument callback that implementers provide to react to a calculation.
 */
package com.youdao.calculator.listener;

public interface OnCalcListener {

    void onCalc();
}
