// Stands in for the unavailable org.ixmerex library: Symja 3.0.0's ExprPolynomialRing.
package org.ixmerex.core.polynomials;

import org.ixmerex.core.interfaces.IAST;
import org.ixmerex.core.interfaces.IExpr;

public class ExprPolynomialRing {
    private final org.matheclipse.core.polynomials.longexponent.ExprPolynomialRing ring;

    public ExprPolynomialRing(IAST vars) {
        ring = new org.matheclipse.core.polynomials.longexponent.ExprPolynomialRing(
                (org.matheclipse.core.interfaces.IAST) IExpr.unwrap(vars));
    }

    public ExprPolynomial create(IExpr expr) {
        return new ExprPolynomial(ring.create(IExpr.unwrap(expr)));
    }
}
