// Stands in for the unavailable org.ixmerex library: Symja 3.0.0's JASIExpr with wrapped coefficients.
package org.ixmerex.core.convert;

import java.util.ArrayList;
import java.util.List;

import edu.jas.poly.GenPolynomial;
import edu.jas.poly.GenPolynomialRing;
import edu.jas.poly.Monomial;

import org.ixmerex.core.expression.ExprRingFactory;
import org.ixmerex.core.interfaces.IExpr;

public class JASIExpr {
    private final org.matheclipse.core.convert.JASIExpr jas;
    private final ExprRingFactory factory;

    public JASIExpr(List<IExpr> variables, ExprRingFactory ringFactory) {
        List<org.matheclipse.core.interfaces.IExpr> vars = new ArrayList<>();
        for (IExpr v : variables) vars.add(IExpr.unwrap(v));
        jas = new org.matheclipse.core.convert.JASIExpr(vars,
                org.matheclipse.core.polynomials.longexponent.ExprRingFactory.CONST);
        factory = ringFactory;
    }

    public GenPolynomial<IExpr> expr2IExprJAS(IExpr expr) {
        GenPolynomial<org.matheclipse.core.interfaces.IExpr> p = jas.expr2IExprJAS(IExpr.unwrap(expr));
        GenPolynomialRing<org.matheclipse.core.interfaces.IExpr> r = p.ring;
        GenPolynomial<IExpr> res = new GenPolynomial<>(new GenPolynomialRing<IExpr>(factory, r.nvar, r.tord, r.getVars()));
        for (Monomial<org.matheclipse.core.interfaces.IExpr> m : p) {
            res.doPutToMap(m.exponent(), IExpr.wrap(m.coefficient()));
        }
        return res;
    }
}
