// Stands in for the unavailable org.ixmerex library: Symja 3.0.0's OutputFormFactory.
package org.ixmerex.core.form.output;

import org.ixmerex.core.interfaces.IExpr;

public class OutputFormFactory {
    private final org.matheclipse.core.form.output.OutputFormFactory factory;

    private OutputFormFactory(org.matheclipse.core.form.output.OutputFormFactory factory) {
        this.factory = factory;
    }

    public static OutputFormFactory get(boolean relaxedSyntax) {
        return new OutputFormFactory(org.matheclipse.core.form.output.OutputFormFactory.get(relaxedSyntax));
    }

    public boolean convert(Appendable buf, IExpr expr) {
        return factory.convert(buf, IExpr.unwrap(expr));
    }
}
