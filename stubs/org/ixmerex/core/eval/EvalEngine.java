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
    private static final long ROOMY_STACK = 4L * 1024 * 1024;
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
        return evaluate(expr, false);
    }

    /** null when nothing changed. */
    public IExpr evaluateNull(IExpr expr) {
        return evaluate(expr, true);
    }

    private IExpr evaluate(IExpr expr, boolean nullIfUnchanged) {
        org.matheclipse.core.eval.EvalEngine e = inner();
        try {
            return evaluateOn(e, expr, nullIfUnchanged);
        } catch (StackOverflowError small) {
            // 3.0.0 recurses deeper than the library it replaces: a thread with a small stack (the
            // app's integration pool) evaluates again on a thread with room, with the same engine.
            return evaluateWithRoom(e, expr, nullIfUnchanged);
        } catch (org.matheclipse.parser.client.math.MathException me) {
            throw MathException.of(me);
        }
    }

    private static IExpr evaluateOn(org.matheclipse.core.eval.EvalEngine e, IExpr expr, boolean nullIfUnchanged) {
        org.matheclipse.core.interfaces.IExpr in = IExpr.unwrap(expr);
        return IExpr.wrap(nullIfUnchanged ? e.evaluateNull(in) : e.evaluate(in));
    }

    private static IExpr evaluateWithRoom(final org.matheclipse.core.eval.EvalEngine e, final IExpr expr,
                                          final boolean nullIfUnchanged) {
        final Object[] out = new Object[1];
        Thread worker = new Thread(null, new Runnable() {
            @Override
            public void run() {
                org.matheclipse.core.eval.EvalEngine.set(e);
                try {
                    out[0] = evaluateOn(e, expr, nullIfUnchanged);
                } catch (Throwable t) {
                    out[0] = t;
                }
            }
        }, "EvalEngine with room", ROOMY_STACK);
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException ie) {
            worker.interrupt();
            Thread.currentThread().interrupt();
            throw new MathException("interrupted");
        } finally {
            org.matheclipse.core.eval.EvalEngine.set(e);
        }
        if (out[0] instanceof org.matheclipse.parser.client.math.MathException) {
            throw MathException.of((org.matheclipse.parser.client.math.MathException) out[0]);
        }
        if (out[0] instanceof RuntimeException) throw (RuntimeException) out[0];
        if (out[0] instanceof Error) throw (Error) out[0];
        return (IExpr) out[0];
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
