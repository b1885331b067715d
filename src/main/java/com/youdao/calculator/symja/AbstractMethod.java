/*
 * Shared base for the Symja operation types. It turns editor LaTeX into engine input and strips
 * engine warnings from the output. formatInput keeps only the text after the last \newline, maps
 * \slash and \infinity, and then wraps non-numeric logarithm groups in parentheses through
 * dealLogarithm. Subclasses supply the label, type code, Symja formula and log key. getAllFormula
 * and getUnknowns help build multi-line inputs and their variable lists.
 */
package com.youdao.calculator.symja;

public abstract class AbstractMethod implements BaseMethod {

  @Override
  public Integer getExtraTip(String formula) {
    return null;
  }

  /**
   * Finds the first brace group that opens at least one character past the end of "\log_{".
   * Example: in "\log_{2}{x+1}" the search starts at index 7 and finds the '{' at 8, so the
   * argument x+1 becomes "\log_{2}{(x+1)}". Wrapped text is processed again recursively.
   */
  protected String dealLogarithm(String input) {
    int patlen = "\\log_{".length();
    int p = input.indexOf("\\log_{");
    if (p < 0) return input;

    p = input.indexOf('{', p + patlen + 1);
    if (p <= 0) return input;

    // If the group is never closed, end is -1, so the length check below returns the input
    // unchanged.
    int end = input.indexOf('}' , p);

    int t = p;
    // Each '{' found before the current end opens a nested group. end then moves to the next '}'
    // until no opening brace is left inside.
    while (true) {
      t = input.indexOf('{', t + 1);
      if (t < 0 || t > end) break;

      t = end;
      end = input.indexOf('}' , end + 1);
    }

    // Empty groups and one-character groups are left as they are.
    if (end - p <= 2) return input;

    String inner = input.substring(p + 1, end);
    try {
      // Numeric groups such as {2.5} parse as floats and stay unwrapped. Any parse failure takes
      // the wrapping path.
      Float.valueOf(inner);
    } catch (Exception e) {
      StringBuilder ret = new StringBuilder(input.substring(0, p + 1));
      ret.append("(");
      ret.append(dealLogarithm(inner));
      ret.append(")");
      ret.append(input.substring(end));
      input = ret.toString();
    }
    return input;
  }

  @Override
  public String formatInput(String inputStr) {
    String result = inputStr.replace("\\slash", "/").replace("\\infinity", "\\infty");
    String pat = "\\newline";
    // Only the last line of a multi-line input is evaluated.
    int p = result.lastIndexOf(pat);
    if (p >= 0) {
      result = result.substring(pat.length() + p);
    }

    return dealLogarithm(result);
  }

  @Override
  public String formatOutput(String output) {
    // Removes the warning from its start through the following newline. With no newline after it,
    // everything from the warning on is dropped.
    int warnPatLength = "Indeterminate expression".length();
    int pos = output.indexOf("Indeterminate expression");
    if (pos >= 0) {
      int pos2 = output.indexOf('\n', pos + warnPatLength);
      String newStr = output.substring(0, pos);

      if (pos2 >= 0) {
        output = newStr + output.substring(pos2 + 1);
      } else {
        output = newStr;
      }
    }

    return output.replace("\"", "").replace("\\\\infty", "\\infty");
  }

  /**
   * Joins the previous lines, which are split on a literal backslash-n, and strips one leading and
   * one trailing '*' from each. Empty lines are skipped, and the current formula comes last.
   * Example: "*a=1*\nb=2" with formula f gives "a=1, b=2, f".
   */
  protected String getAllFormula() {
    String input = "";
    String[] fields = SymjaManager.getInstance().getLastFormula().split("\\\\n");
    for (String field : fields) {
      if (field.startsWith("*")) {
        field = field.substring(1);
      }

      int p = field.length();

      if (p <= 0) {
        continue;
      }

      if (field.charAt(p - 1) == '*') {
        field = field.substring(0, p - 1);
      }

      input += field + ", ";
    }

    input += SymjaManager.getInstance().getFormula();

    return input;
  }

  /**
   * Lists in x, y, z order those of the three letters that occur anywhere in the text. For
   * example, "x+y" gives "{x,y}".
   */
  protected StringBuilder getUnknowns(String input) {
    StringBuilder unknown = new StringBuilder("{");
    if (input.contains("x")) {
      unknown.append("x,");
    }

    if (input.contains("y")) {
      unknown.append("y,");
    }

    if (input.contains("z")) {
      unknown.append("z,");
    }

    unknown.deleteCharAt(unknown.length() - 1);
    unknown.append("}");

    return unknown;
  }

  @Override
  public int getColor() {
    return 0xffa18858;
  }
}
