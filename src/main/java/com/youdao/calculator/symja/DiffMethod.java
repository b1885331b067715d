/*
 * Derivative operation that wraps the current formula with the configured unknown. For example,
 * x^2 with unknown x becomes Diff(x^2,x).
 */
package com.youdao.calculator.symja;

public class DiffMethod extends AbstractMethod {
  public static final String KEY = "Diff";

  @Override
  public String getLabel() {
    return "求导";
  }

  @Override
  public int getTypeCode() {
    return 11;
  }

  @Override
  public String getSymjaFormula() {
    return String.format("Diff(%s,%s)", SymjaManager.getInstance().getFormula(),
                                        SettingParams.getUnKnown());
  }

  @Override
  public String getLog() {
    return "derivation_click";
  }

  @Override
  public int getColor() {
    return 0xffffbf52;
  }

}
