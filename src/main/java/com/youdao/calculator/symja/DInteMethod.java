/*
 * Definite-integral operation. Its Symja formula is the current formula with every "NIntegrate"
 * replaced by "DIntegrate" and every "infty" by "infinity"; the "%s" format returns that text
 * unchanged.
 */
package com.youdao.calculator.symja;

public class DInteMethod extends AbstractMethod {
  public static final String KEY = "DInte";

  @Override
  public String getLabel() {
    return "定积分";
  }

  @Override
  public int getTypeCode() {
    return 14;
  }

  @Override
  public String getSymjaFormula() {
    String form = SymjaManager.getInstance().getFormula()
                              .replace("NIntegrate", "DIntegrate")
                              .replace("infty", "infinity");
    return String.format("%s", form);
  }

  @Override
  public String getLog() {
    return "dinte_click";
  }

  @Override
  public int getColor() {
    return 0xffa18858;
  }

}
