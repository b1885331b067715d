// Stands in for the unavailable org.ixmerex library: a Symja 3.0.0 compound expression.
package org.ixmerex.core.interfaces;

import java.util.Iterator;

import org.matheclipse.core.interfaces.IASTAppendable;

/**
 * Writes (add, set) go to a private appendable copy, since the expressions that 3.0.0 builds are
 * immutable.
 */
public class IAST extends IExpr implements Iterable<IExpr> {
    private boolean own;

    IAST(org.matheclipse.core.interfaces.IExpr m) {
        super(m);
    }

    private org.matheclipse.core.interfaces.IAST ast() {
        return (org.matheclipse.core.interfaces.IAST) m;
    }

    private IASTAppendable appendable() {
        if (!own) {
            m = ast().copyAppendable();
            own = true;
        }
        return (IASTAppendable) m;
    }

    public IExpr arg1() { return wrap(ast().arg1()); }
    public IExpr arg2() { return wrap(ast().arg2()); }
    public int size() { return ast().size(); }
    public IExpr get(int i) { return wrap(ast().get(i)); }
    public IExpr last() { return wrap(ast().last()); }

    public boolean add(IExpr e) {
        return appendable().append(e.m);
    }

    public IExpr set(int i, IExpr e) {
        return wrap(appendable().set(i, e.m));
    }

    /** A changed copy; this expression stays as it is. */
    public IAST setAtClone(int i, IExpr e) {
        return (IAST) wrap(ast().setAtClone(i, e.m));
    }

    @Override
    public Iterator<IExpr> iterator() {
        final Iterator<org.matheclipse.core.interfaces.IExpr> it = ast().iterator();
        return new Iterator<IExpr>() {
            public boolean hasNext() { return it.hasNext(); }
            public IExpr next() { return wrap(it.next()); }
        };
    }
}
