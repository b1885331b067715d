// Stands in for the unavailable org.ixmerex library: Symja 3.0.0's ExprEvaluator on the shared symbols.
package org.ixmerex.core.eval;

import org.ixmerex.core.expression.F;
import org.ixmerex.core.interfaces.IExpr;

public class ExprEvaluator {
    private final org.matheclipse.core.eval.ExprEvaluator evaluator;

    public ExprEvaluator(boolean outListDisabled, int historyCapacity) {
        F.initSymbols(null, null, true);
        org.matheclipse.core.eval.EvalEngine engine = F.share(new org.matheclipse.core.eval.EvalEngine(true));
        evaluator = new org.matheclipse.core.eval.ExprEvaluator(engine, outListDisabled, (short) historyCapacity);
    }

    public IExpr evaluate(String expression) {
        return IExpr.wrap(evaluator.evaluate(expression));
    }
}
