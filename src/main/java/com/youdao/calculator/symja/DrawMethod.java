/*
 * Graphing operation that sends the previous formula and the current one joined by a literal
 * backslash-n. formatInput is overridden to keep every \newline-separated line instead of only the
 * last, while still mapping \slash, \infinity and logarithm groups.
 */
package com.youdao.calculator.symja;

public class DrawMethod extends AbstractMethod {
  public static final String KEY = "Draw";

  @Override
  public String getLabel() {
    return "绘制图像";
  }

  @Override
  public int getTypeCode() {
    return 25;
  }

  @Override
  public String getSymjaFormula() {
    return SymjaManager.getInstance().getLastFormula() + "\\n" +
            SymjaManager.getInstance().getFormula();
  }

  @Override
  public String formatInput(String inputStr) {
    String result = inputStr.replace("\\slash", "/").replace("\\infinity", "\\infty");

    return dealLogarithm(result);
  }

  @Override
  public String getLog() {
    return "drawgraph_click";
  }

  @Override
  public int getColor() {
    return 0xffe694a4;
  }

}
