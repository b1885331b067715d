// Stands in for the unavailable org.ixmerex library: Symja 3.0.0's ExprRingFactory for wrapped coefficients.
package org.ixmerex.core.expression;

import java.io.Reader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import edu.jas.structure.RingFactory;

import org.ixmerex.core.interfaces.IExpr;

public class ExprRingFactory implements RingFactory<IExpr> {
    private static final org.matheclipse.core.polynomials.longexponent.ExprRingFactory R =
            org.matheclipse.core.polynomials.longexponent.ExprRingFactory.CONST;

    @Override public IExpr getZERO() { return IExpr.wrap(R.getZERO()); }
    @Override public IExpr getONE() { return IExpr.wrap(R.getONE()); }
    @Override public boolean isCommutative() { return R.isCommutative(); }
    @Override public boolean isAssociative() { return R.isAssociative(); }
    @Override public boolean isField() { return R.isField(); }
    @Override public BigInteger characteristic() { return R.characteristic(); }
    @Override public boolean isFinite() { return R.isFinite(); }
    @Override public IExpr fromInteger(long a) { return IExpr.wrap(R.fromInteger(a)); }
    @Override public IExpr fromInteger(BigInteger a) { return IExpr.wrap(R.fromInteger(a)); }
    @Override public IExpr random(int n) { return IExpr.wrap(R.random(n)); }
    @Override public IExpr random(int n, Random random) { return IExpr.wrap(R.random(n, random)); }
    @Override public IExpr copy(IExpr c) { return c; }
    @Override public IExpr parse(String s) { return IExpr.wrap(R.parse(s)); }
    @Override public IExpr parse(Reader r) { return IExpr.wrap(R.parse(r)); }
    @Override public String toScript() { return R.toScript(); }

    @Override
    public List<IExpr> generators() {
        List<IExpr> res = new ArrayList<>();
        for (org.matheclipse.core.interfaces.IExpr g : R.generators()) res.add(IExpr.wrap(g));
        return res;
    }
}
