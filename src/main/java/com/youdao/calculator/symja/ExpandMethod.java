/*
 * Polynomial expansion operation that wraps the current formula as Expand(formula); for example,
 * (x+1)^2 becomes Expand((x+1)^2), with its own label and color.
 */
package com.youdao.calculator.symja;

public class ExpandMethod extends AbstractMethod {
  public static final String KEY = "Expand";

  @Override
  public String getLabel() {
    return "多项式展开";
  }

  @Override
  public int getTypeCode() {
    return 12;
  }

  @Override
  public String getSymjaFormula() {
    return String.format("Expand(%s)", SymjaManager.getInstance().getFormula());
  }

  @Override
  public String getLog() {
    return "expansion_click";
  }

  @Override
  public int getColor() {
    return 0xff83d5c5;
  }

}
