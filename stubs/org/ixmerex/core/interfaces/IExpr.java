// Stands in for the unavailable org.ixmerex library: wraps a Symja 3.0.0 expression.
package org.ixmerex.core.interfaces;

import edu.jas.structure.RingElem;

import org.ixmerex.core.expression.ExprRingFactory;
import org.matheclipse.core.expression.F;

/**
 * copy() here returns this same wrapper rather than a new one, so for an IAST any later add or set
 * through one reference is seen through every other; Symja's IAST.copy() gives a shallow copy
 * instead.
 */
public class IExpr implements RingElem<IExpr> {
    protected org.matheclipse.core.interfaces.IExpr m;

    protected IExpr(org.matheclipse.core.interfaces.IExpr m) {
        this.m = m;
    }

    /** Wraps a Symja expression so that compound ones are IAST and symbols ISymbol; NIL gives null. */
    public static IExpr wrap(org.matheclipse.core.interfaces.IExpr m) {
        if (m == null || m == F.NIL) return null;
        if (m.isAST()) return new IAST(m);
        if (m.isSymbol()) return new ISymbol(m);
        return new IExpr(m);
    }

    public static org.matheclipse.core.interfaces.IExpr unwrap(IExpr e) {
        return e == null ? null : e.m;
    }

    public boolean isFree(IExpr e) { return m.isFree(e.m); }
    public boolean isAST(IExpr head) { return m.isAST(head.m); }
    public boolean isNumber() { return m.isNumber(); }
    public boolean isFraction() { return m.isFraction(); }
    public boolean isInteger() { return m.isInteger(); }
    public boolean isNumeric() { return m.isNumeric(); }
    public boolean isInfinity() { return m.isInfinity(); }
    public boolean isDirectedInfinity() { return m.isDirectedInfinity(); }
    public boolean isNegativeInfinity() { return m.isNegativeInfinity(); }
    public boolean isIndeterminate() { return m.isIndeterminate(); }
    public boolean isPolynomial(ISymbol x) { return m.isPolynomial(x.m); }

    public boolean isPolynomialOfMaxDegree(ISymbol x, long degree) {
        return m.isPolynomialOfMaxDegree((org.matheclipse.core.interfaces.ISymbol) x.m, degree);
    }

    public boolean isLEOrdered(IExpr e) { return m.isLEOrdered(e.m); }
    public boolean isNegative() { return m.isNegative(); }
    public boolean isZero() { return m.isZero(); }
    public IExpr head() { return wrap(m.head()); }
    public IExpr getAt(int i) { return wrap(m.getAt(i)); }

    /** Unlike 3.0.0, which gives NIL, an expression that no rule matched is returned as it is. */
    public IExpr replaceAll(IAST rule) { return wrap(m.replaceAll((org.matheclipse.core.interfaces.IAST) rule.m).orElse(m)); }

    @Override
    public boolean equals(Object o) { return o instanceof IExpr && m.equals(((IExpr) o).m); }

    @Override
    public int hashCode() { return m.hashCode(); }

    @Override
    public String toString() { return m.toString(); }

    // edu.jas RingElem, so that GenPolynomial<IExpr> can hold these
    @Override public IExpr copy() { return this; }
    @Override public int compareTo(IExpr o) { return m.compareTo(o.m); }
    @Override public ExprRingFactory factory() { return new ExprRingFactory(); }
    @Override public String toScript() { return m.toScript(); }
    @Override public String toScriptFactory() { return m.toScriptFactory(); }
    @Override public boolean isZERO() { return m.isZERO(); }
    @Override public int signum() { return m.signum(); }
    @Override public IExpr sum(IExpr o) { return wrap(m.sum(o.m)); }
    @Override public IExpr subtract(IExpr o) { return wrap(m.subtract(o.m)); }
    @Override public IExpr negate() { return wrap(m.negate()); }
    @Override public IExpr abs() { return wrap(m.abs()); }
    @Override public boolean isONE() { return m.isONE(); }
    @Override public boolean isUnit() { return m.isUnit(); }
    @Override public IExpr multiply(IExpr o) { return wrap(m.multiply(o.m)); }
    @Override public IExpr divide(IExpr o) { return wrap(m.divide(o.m)); }
    @Override public IExpr remainder(IExpr o) { return wrap(m.remainder(o.m)); }
    @Override public IExpr inverse() { return wrap(m.inverse()); }
    @Override public IExpr gcd(IExpr o) { return wrap(m.gcd(o.m)); }

    @Override
    public IExpr[] egcd(IExpr o) {
        org.matheclipse.core.interfaces.IExpr[] r = m.egcd(o.m);
        IExpr[] res = new IExpr[r.length];
        for (int i = 0; i < r.length; i++) res[i] = wrap(r[i]);
        return res;
    }
}
