/*
 * Evaluation engine that turns every parse or evaluation failure into a logged null instead of an
 * exception. The static block switches the parser to lowercase symbols and initializes F's symbols
 * when the class loads, before any engine is built. Each operation helper builds a call string
 * from a method code, the raw formula and, for integrate, diff and solve, the configured unknown.
 * It parses that string with parseNull and evaluates it symbolically with getResultIExpr. The
 * remaining predicates classify expressions for CalculatorSymja.
 */
package com.youdao.calculator.symja;

import android.support.annotation.Nullable;
import android.util.Log;

import org.ixmerex.core.basic.Config;
import org.ixmerex.core.eval.EvalEngine;
import org.ixmerex.core.expression.F;
import org.ixmerex.core.interfaces.IExpr;
import org.ixmerex.parser.client.SyntaxError;
import org.ixmerex.parser.client.math.MathException;

public class CustomEngine extends EvalEngine {
  static final String logTag = "Symja Engine";

  static {
    Config.PARSER_USE_LOWERCASE_SYMBOLS = true;
    // initialize the symbols in the F class:
    F.initSymbols(null, null, true);
  }
    public CustomEngine() {
        super();
    }

    public CustomEngine(boolean relaxedSyntax) {
        super(relaxedSyntax);
    }

    @Nullable
  public IExpr parseNull(String formula) {
    IExpr paraFormula = null;
    try {
      reset();
      paraFormula = parse(formula);
    } catch (SyntaxError e) {
      Log.e(logTag, "Parse formula SyntaxError: " + formula);
    } catch (MathException e) {
      Log.e(logTag, "Parse formula MathException: " + formula);
    } catch(StackOverflowError e) {
      Log.e(logTag, "Parse formula StackOverflowError: " + formula);
    } catch(Exception e) {
      Log.e(logTag, "Parse formula Exception: " + formula);
    }
    return paraFormula;
  }

  @Nullable
  public IExpr getResultIExpr(IExpr formula, Boolean numeric) {
    IExpr result = null;
    try {
      reset();
      setNumericMode(numeric);
      if (numeric) {
        setNumericPrecision(SettingParams.getPrecision());
      }
      result = evaluateNull(formula);
    } catch (SyntaxError e) {
      Log.e(logTag, "Get result SyntaxError");
    } catch (MathException e) {
      Log.e(logTag, "Get result MathException");
    } catch(StackOverflowError e) {
      Log.e(logTag, "Get result StackOverflowError");
    } catch(Exception e) {
      Log.e(logTag, "Get result Exception");
    }

    return result;
  }

  /**
   * Null counts as valid, so callers can pass results that were never computed.
   */
  public boolean isInvalid(IExpr expr) {
    return expr != null && (expr.isInfinity() || expr.isDirectedInfinity() ||
            expr.isNegativeInfinity() || expr.isIndeterminate());
  }

    @Nullable
    public IExpr integrate(String formula) {
        String iFormula = Method.Integrate.getSymjaCode() + "(" + formula
                + ", " + SettingParams.getUnKnown() + ")";
        IExpr iExpr = parseNull(iFormula);
        return getResultIExpr(iExpr, false);
    }

    @Nullable
    public IExpr diff(String formula) {
				String iFormula = Method.Derivative.getSymjaCode() + "(" + formula
                        + ", " + SettingParams.getUnKnown() + ")";
        IExpr iExpr = parseNull(iFormula);
        return getResultIExpr(iExpr, false);
    }

    @Nullable
    public IExpr expand(String formula) {
        String iFormula = Method.Expand.getSymjaCode() + "(" + formula + ")";
        IExpr iExpr = parseNull(iFormula);
        return getResultIExpr(iExpr, false);
    }

    @Nullable
    public IExpr decompose(String formula) {
      String iFormula = Method.Decompose.getSymjaCode() + "(" + formula + ")";
      IExpr iExpr = parseNull(iFormula);
      return getResultIExpr(iExpr, false);
    }

    @Nullable
    public IExpr solve(String formula) {
        String iFormula = Method.Solve.getSymjaCode() + "(" + formula
                + ", " + SettingParams.getUnKnown() + ")";
        IExpr iExpr = parseNull(iFormula);
        return getResultIExpr(iExpr, false);
    }

    @Nullable
    public IExpr num(String formula) {
				String iFormula = Method.Numeric.getSymjaCode() + "(" + formula + ")";
        IExpr iExpr = parseNull(iFormula);
				return getResultIExpr(iExpr, false);
    }

    /**
     * Checks only the head of the top-level expression.
     */
    public boolean isEqOrUneq(IExpr expr) {
        return expr.isAST(F.Equal) || expr.isAST(F.Less) || expr.isAST(F.Greater) ||
                expr.isAST(F.GreaterEqual) || expr.isAST(F.LessEqual);
    }

    /**
     * Searches the whole expression for any strict or non-strict inequality; Equal does not count.
     */
    public boolean hasUneq(IExpr expr) {
        return !(expr.isFree(F.Less) && expr.isFree(F.Greater) &&
                expr.isFree(F.GreaterEqual) && expr.isFree(F.LessEqual));
    }
}
