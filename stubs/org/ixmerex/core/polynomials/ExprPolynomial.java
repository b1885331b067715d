// Stands in for the unavailable org.ixmerex library: Symja 3.0.0's ExprPolynomial.
package org.ixmerex.core.polynomials;

public class ExprPolynomial {
    private final org.matheclipse.core.polynomials.longexponent.ExprPolynomial poly;

    ExprPolynomial(org.matheclipse.core.polynomials.longexponent.ExprPolynomial poly) {
        this.poly = poly;
    }

    public long degree() {
        return poly.degree();
    }
}
