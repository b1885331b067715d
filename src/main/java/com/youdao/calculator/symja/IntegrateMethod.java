/*
 * Indefinite-integral operation that wraps the current formula with the configured unknown. For
 * example, x^2 with unknown x becomes Integrate(x^2,x).
 */
package com.youdao.calculator.symja;

public class IntegrateMethod extends AbstractMethod {
  public static final String KEY = "Integrate";

  @Override
  public String getLabel() {
    return "积分";
  }

  @Override
  public int getTypeCode() {
    return 10;
  }

  @Override
  public String getSymjaFormula() {
    return String.format("Integrate(%s,%s)", SymjaManager.getInstance().getFormula(),
                                             SettingParams.getUnKnown());
  }

  @Override
  public String getLog() {
    return "integration_click";
  }

  /**
   * Appends " + C" after the shared warning and quote cleanup, so the constant always ends the
   * text.
   */
  @Override
  public String formatOutput(String output) {
    return super.formatOutput(output) + " + C";
  }

  @Override
  public int getColor() {
    return 0xff6da4ff;
  }

}
