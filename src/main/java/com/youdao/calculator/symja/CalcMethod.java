/*
 * Operation with type code 15 that sends the current formula to Symja unchanged, with its own
 * label, log key and color.
 */
package com.youdao.calculator.symja;

public class CalcMethod extends AbstractMethod {
  public static final String KEY = "Calc";
  @Override
  public String getLabel() {
    return "继续计算(耗时较长)";
  }

  @Override
  public int getTypeCode() {
    return 15;
  }

  @Override
  public String getSymjaFormula() {
    return SymjaManager.getInstance().getFormula();
  }

  @Override
  public String getLog() {
    return "calc_click";
  }

  @Override
  public int getColor() {
    return 0xffec8e6a;
  }

}
