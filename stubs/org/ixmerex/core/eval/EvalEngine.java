// Stands in for the unavailable org.ixmerex library: hands on to Symja 3.0.0 engines.
package org.ixmerex.core.eval;

import java.io.PrintStream;

import org.ixmerex.core.expression.F;
import org.ixmerex.core.interfaces.IExpr;
import org.ixmerex.parser.client.SyntaxError;
import org.ixmerex.parser.client.math.MathException;

/**
 * 3.0.0 engines are bound to one thread, so each thread gets its own inner engine; all of them
 * share one symbol context (see F).
 */
public class EvalEngine {
    private final boolean relaxedSyntax;
    private PrintStream outStream;
    private final ThreadLocal<org.matheclipse.core.eval.EvalEngine> inner = new ThreadLocal<>();

    public EvalEngine() {
        this(false);
    }

    public EvalEngine(boolean relaxedSyntax) {
        this.relaxedSyntax = relaxedSyntax;
        F.initSymbols(null, null, true);
    }

    /** This thread's 3.0.0 engine, made the thread's current one. */
    public org.matheclipse.core.eval.EvalEngine inner() {
        org.matheclipse.core.eval.EvalEngine e = inner.get();
        if (e == null) {
            e = F.share(new org.matheclipse.core.eval.EvalEngine(relaxedSyntax));
            e.setSignificantFigures(15);
            if (outStream != null) e.setOutPrintStream(outStream);
            inner.set(e);
        }
        org.matheclipse.core.eval.EvalEngine.set(e);
        return e;
    }

    /** Clears the per-run state; 15 significant figures keep numbers printed as plain decimals. */
    public void reset() {
        org.matheclipse.core.eval.EvalEngine e = inner();
        org.matheclipse.core.eval.EvalEngine.setReset(e);
        e.setSignificantFigures(15);
    }

    public IExpr parse(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            throw new SyntaxError("Empty expression", null);
        }
        org.matheclipse.core.eval.EvalEngine e = inner();
        try {
            synchronized (F.class) {
                return IExpr.wrap(e.parse(expression));
            }
        } catch (org.matheclipse.parser.client.math.MathException me) {
            throw MathException.of(me);
        }
    }

    public IExpr evaluate(IExpr expr) {
        try {
            return IExpr.wrap(inner().evaluate(IExpr.unwrap(expr)));
        } catch (org.matheclipse.parser.client.math.MathException me) {
            throw MathException.of(me);
        }
    }

    /** null when nothing changed. */
    public IExpr evaluateNull(IExpr expr) {
        try {
            return IExpr.wrap(inner().evaluateNull(IExpr.unwrap(expr)));
        } catch (org.matheclipse.parser.client.math.MathException me) {
            throw MathException.of(me);
        }
    }

    public void setNumericMode(boolean b) {
        inner().setNumericMode(b);
    }

    public void setNumericPrecision(long precision) {
        inner().setNumericPrecision(precision);
    }

    public void setOutPrintStream(PrintStream stream) {
        outStream = stream;
        inner().setOutPrintStream(stream);
    }
}
