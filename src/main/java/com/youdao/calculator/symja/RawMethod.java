/*
 * Passes the current SymjaManager formula to the engine unchanged, under type code 19, with the
 * same result label and colour as the numeric method.
 */
package com.youdao.calculator.symja;

public class RawMethod extends AbstractMethod {

    public static final String KEY = "limit";
    @Override
    public String getLabel() {
        return "计算结果";
    }

    @Override
    public int getTypeCode() {
        return 19;
    }

    @Override
    public String getSymjaFormula() {
        return SymjaManager.getInstance().getFormula();
    }

    @Override
    public String getLog() {
        return "limit_click";
    }

    @Override
    public int getColor() {
        return 0xffec8e6a;
    }

}
