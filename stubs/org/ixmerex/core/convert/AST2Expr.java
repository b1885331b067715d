// Stands in for the unavailable org.ixmerex library: Symja 3.0.0's AST2Expr on the calling thread's engine.
package org.ixmerex.core.convert;

import org.ixmerex.core.expression.F;
import org.ixmerex.core.interfaces.IExpr;
import org.ixmerex.parser.client.ast.ASTNode;

public class AST2Expr {
    /** Converts with lowercase symbol names enabled. */
    public static final AST2Expr CONST_LC = new AST2Expr();

    public IExpr convert(ASTNode node) {
        synchronized (F.class) {
            return IExpr.wrap(new org.matheclipse.core.convert.AST2Expr(true, F.engine()).convert(node.node));
        }
    }
}
