// Stands in for the unavailable org.ixmerex library: a Symja 3.0.0 symbol.
package org.ixmerex.core.interfaces;

public class ISymbol extends IExpr {
    ISymbol(org.matheclipse.core.interfaces.IExpr m) {
        super(m);
    }
}
