/*
 * Contract for one calculator operation: its label, type code, Symja formula, input and output
 * formatting, log key, color and optional extra tip.
 */
package com.youdao.calculator.symja;

public interface BaseMethod {
    public String getLabel();

    public int getTypeCode();

    public String getSymjaFormula();

    public String formatInput(String inputStr);

    public String formatOutput(String output);

    public String getLog();

    public int getColor();

    public Integer getExtraTip(String formula);
}
