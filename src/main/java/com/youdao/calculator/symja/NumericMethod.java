/*
 * Wraps the current formula from SymjaManager in N(...) so the engine returns a numeric value,
 * under type code 99 with its own log key and colour.
 */
package com.youdao.calculator.symja;

public class NumericMethod extends AbstractMethod {
    public static final String KEY = "Numeric";
    @Override
    public String getLabel() {
        return "计算结果";
    }

    @Override
    public int getTypeCode() {
        return 99;
    }

    @Override
    public String getSymjaFormula() {
        String form=SymjaManager.getInstance().getFormula();

        return String.format("N(%s)",form);
    }

    @Override
    public String getLog() {
        return "numeric_click";
    }

    @Override
    public int getColor() {
        return 0xffec8e6a;
    }
}
