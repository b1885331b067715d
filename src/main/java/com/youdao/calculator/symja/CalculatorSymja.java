/*
 * Bridge between a WebView page and the Symja engine. JavaScript calls setFormula to parse the
 * entered formula and then getResult to evaluate it. The app calls getMethods to decide which
 * operations to offer and doOpByMethod to run one. The parsed input and the symbolic and numeric
 * results are cached in fields that setFormula clears, so getMethods judges the result of the most
 * recent getResult. Page events such as edit, copy, resize and result are forwarded to an optional
 * InteractionListener, and each forward is skipped when no listener is set.
 */
package com.youdao.calculator.symja;

import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.youdao.calculator.utils.StringUtils;

import java.io.StringWriter;

import org.ixmerex.core.eval.TeXUtilities;
import org.ixmerex.core.expression.F;
import org.ixmerex.core.interfaces.IExpr;
import org.ixmerex.core.interfaces.ISymbol;
import org.ixmerex.parser.client.math.MathException;

public class CalculatorSymja {
  public interface InteractionListener {
    void onEdit();

    void copyToClipboard(String latex);

    void onResize(int height);

    void onSetFormula();

    void onSetResult(String numericLatex);
  }

  public static final String inject = "__Symja";
  protected static final String logTag = "JS Interface";
  /**
   * Separates the symbolic part of getResult's string from its numeric part.
   */
  static final String resultDivider = "$$";
  /**
   * Numbers whose absolute value is at most this threshold are printed as zero.
   */
  private static final IExpr delta = F.num("1E-10");

  private InteractionListener mListener;
  private CustomEngine engine;
  private TeXUtilities texUtil;
  private String formula;
  private String latex;
  private IExpr fExpr;
  private IExpr resultExpr;
  private IExpr numericResultExpr;

  public CalculatorSymja() {
    engine = new CustomEngine(true);
    texUtil = new TeXUtilities(engine, true);
  }

  public void setInteractionListener(InteractionListener listener) {
    mListener = listener;
  }

  @JavascriptInterface
  public void notifyEdit() {
    if (mListener != null) {
      mListener.onEdit();
    }
  }

  @JavascriptInterface
  public void copyToClipboard(String str) {
    if (mListener != null) {
      mListener.copyToClipboard(str);
    }
  }

  @JavascriptInterface
  public void onSetResult(String str) {
    if (mListener != null) {
      mListener.onSetResult(str);
    }
  }

  /**
   * Turns near-zero numbers into 0.0 before TeX output; for example, 3E-12 prints as zero. The
   * text is then fixed to the configured precision and stripped of scientific notation.
   */
  private String toTexWithPrecisionWithoutScientificNotation(IExpr expr) {
    IExpr expr1 = expr.isNumber() && expr.abs().isLEOrdered(delta) ? F.num(0.0) : expr;

    StringWriter stw = new StringWriter();
    texUtil.toTeX(expr1, stw);
    String latexResult = stw.toString();
    latexResult = StringUtils.toFixPoint(latexResult, SettingParams.getPrecision());

    return StringUtils.withoutScientificNotation(latexResult);
  }

  /**
   * formula is engine syntax and latex is the display form. A parse failure leaves fExpr null.
   * Clearing the cached results stops getMethods from judging the previous formula.
   */
  @JavascriptInterface
  public void setFormula(String formula, String latex) {
    this.formula = formula;
    this.latex = latex;

    Log.v(logTag, formula);

    fExpr = engine.parseNull(this.formula);
    resultExpr = numericResultExpr = null;

    if (mListener != null) {
      mListener.onSetFormula();
    }
  }

  public IExpr getfExpr() {
    return fExpr;
  }

  public String getFormula() {
    return formula;
  }

  public String getLatex() {
    return latex;
  }

  /**
   * Builds a fresh Symja call from the raw formula string rather than from fExpr. A method outside
   * the switch, a failed evaluation, or a result whose TeX contains \text all return null.
   */
  @Nullable
  public String doOpByMethod(Method method) {
    IExpr result = null;
    String resultLatex = null;

    switch (method) {
      case Integrate:
        result = engine.integrate(formula);
        break;

      case Derivative:
        result = engine.diff(formula);
        break;

      case Numeric:
        result = engine.num(formula);
        break;

      case Solve:
        result = engine.solve(formula);
        break;

      case Expand:
        result = engine.expand(formula);
        break;

      case Decompose:
        result = engine.decompose(formula);
        break;

      default:
        break;
    }

    if (result != null) {
      resultLatex = toTexWithPrecisionWithoutScientificNotation(result);
      if (resultLatex.contains("\\text")) {
        resultLatex = null;
      }
    }

    Log.i(logTag, "Method " + method.getSymjaCode() + "; Formula " + formula + "; Result " +
            ((resultLatex == null) ? "Invalid" : resultLatex));

    return resultLatex;
  }

  /**
   * Returns "<symbolic>$$<numeric>". Unparsed input gives "", while a plain non-fraction number or
   * an NIntegrate call gives only the divider. Integer or numeric results appear only after the
   * divider, so "2+3" yields an empty symbolic part followed by its value. Equations and
   * inequalities are prefixed with \implies and everything else with "=". Any infinite or
   * indeterminate value blanks the whole string.
   */
  @JavascriptInterface
  public String getResult() {

      String resultStr;
    if (fExpr == null) {
      resultStr = "";
    } else if (fExpr.isNumber() && !fExpr.isFraction()) {
      resultStr = resultDivider;
    } else if (!fExpr.isFree(F.NIntegrate)) {
      resultStr = resultDivider;
    } else {
      resultExpr = engine.getResultIExpr(fExpr, false);
      resultStr = "";

      if (resultExpr == null || resultExpr.isInteger() || resultExpr.isNumeric()) {
      } else {
        if (engine.isEqOrUneq(resultExpr)) {
          resultStr += "\\implies ";
        } else {
          resultStr += "= ";
        }

        resultStr += toTexWithPrecisionWithoutScientificNotation(resultExpr);
      }

      resultStr += resultDivider;
      numericResultExpr = null;

      // The numeric part comes from the symbolic result when it is already numeric. Otherwise it
      // comes from a numeric re-evaluation, which is kept only if it is a number. When symbolic
      // evaluation failed, the input itself is evaluated numerically.
      if (resultExpr != null) {
        if (resultExpr.isInteger() || resultExpr.isNumeric()) {
          numericResultExpr = resultExpr;
        } else {
          numericResultExpr = engine.getResultIExpr(resultExpr, true);
          if (numericResultExpr != null && !numericResultExpr.isNumber()) {
            numericResultExpr = null;
          }
        }
      } else if (fExpr != null && !fExpr.isNumeric()) {
        numericResultExpr = engine.getResultIExpr(fExpr, true);
      }

      if (numericResultExpr != null && numericResultExpr.isNumber()) {
        if (engine.isEqOrUneq(numericResultExpr)) {
          resultStr += "\\implies ";
        } else {
          resultStr += "= ";
        }

        resultStr += toTexWithPrecisionWithoutScientificNotation(numericResultExpr);
      }

      if (engine.isInvalid(fExpr) || engine.isInvalid(resultExpr) ||
              engine.isInvalid(numericResultExpr)) {
        resultStr = "";
      }

      Log.v(logTag, "result " + resultStr);
    }

    return resultStr;
  }

  @JavascriptInterface
  public void onResize(int height) {
    if (mListener != null) {
      mListener.onResize(height);
    }
  }

  /**
   * Uses exceptions to leave early; the catch only logs, so the value assigned before each throw
   * is returned. After the checks, a polynomial of degree two or more in the unknown offers
   * polynomial methods, so x^2+1 does and 2x+1 falls through to function methods. A top-level
   * equation containing the unknown offers solving. Anything else without the unknown offers
   * nothing.
   */
  public Method[] getMethods() {
    Method[] methods = Method.emptyMethods;

    try {
      if (engine.isInvalid(fExpr) || engine.isInvalid(resultExpr) || engine.isInvalid(numericResultExpr)) {
        methods = Method.emptyMethods;
        throw new MathException("Infinity");
      }

      if (fExpr == null ||
              engine.hasUneq(fExpr) ||
              !fExpr.isFree(F.LCM) ||
              !fExpr.isFree(F.GCD)) {
        methods = Method.emptyMethods;
        throw new Exception("Null or have uneq, lcm or gcd");
      }

      if (!fExpr.isFree(F.NIntegrate)) {
        methods = Method.nintegrateMethods;
        throw new Exception("Have NIntegrate");
      }

      ISymbol unknown = F.$s(SettingParams.getUnKnown());

      if (fExpr.isPolynomial(unknown) && !fExpr.isPolynomialOfMaxDegree(unknown, 1L)) {
        methods = Method.polynomialMethods;
      } else if (!fExpr.isFree(F.Equal)) {
        if (fExpr.isAST(F.Equal) && !fExpr.isFree(unknown)) {
          methods = Method.solveMethods;
        } else {
          methods = Method.emptyMethods;
        }
      } else if (!fExpr.isFree(unknown)) {
        methods = Method.functionMethods;
      }
    } catch (Exception e) {
      Log.e(logTag, "Get method exception: " + getFormula());
    }

    return methods;
  }
}
