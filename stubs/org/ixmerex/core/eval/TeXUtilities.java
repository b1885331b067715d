// Stands in for the unavailable org.ixmerex library: Symja 3.0.0's TeXUtilities on the calling thread's engine.
package org.ixmerex.core.eval;

import java.io.Writer;

import org.ixmerex.core.interfaces.IExpr;

public class TeXUtilities {
    private final EvalEngine engine;
    private final boolean relaxedSyntax;

    public TeXUtilities(EvalEngine evalEngine, boolean relaxedSyntax) {
        engine = evalEngine;
        this.relaxedSyntax = relaxedSyntax;
    }

    public boolean toTeX(IExpr expr, Writer out) {
        return new org.matheclipse.core.eval.TeXUtilities(engine.inner(), relaxedSyntax).toTeX(IExpr.unwrap(expr), out);
    }
}
