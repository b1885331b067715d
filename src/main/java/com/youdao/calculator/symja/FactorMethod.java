/*
 * Polynomial factoring operation that wraps the current formula as Factor(formula); for example,
 * x^2-1 becomes Factor(x^2-1), with its own label and color.
 */
package com.youdao.calculator.symja;

public class FactorMethod extends AbstractMethod {
  public static final String KEY = "Factor";

  @Override
  public String getLabel() {
    return "多项式分解";
  }

  @Override
  public int getTypeCode() {
    return 13;
  }

  @Override
  public String getSymjaFormula() {
    return String.format("Factor(%s)", SymjaManager.getInstance().getFormula());
  }

  @Override
  public String getLog() {
    return "factoring_click";
  }

  @Override
  public int getColor() {
    return 0xffffeeb5;
  }

}
