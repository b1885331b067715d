// Stands in for the unavailable org.ixmerex library: evaluation through an engine, as Symja 3.0.0's EvalUtilities.
package org.ixmerex.core.eval;

import org.ixmerex.core.interfaces.IExpr;

public class EvalUtilities {
    protected EvalEngine fEvalEngine;

    public EvalUtilities(EvalEngine evalEngine, boolean mathMLTagPrefix, boolean relaxedSyntax) {
        fEvalEngine = evalEngine;
    }

    public IExpr evaluate(IExpr expr) {
        return fEvalEngine.evaluate(expr);
    }
}
