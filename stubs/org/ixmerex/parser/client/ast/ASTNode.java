// Stands in for the unavailable org.ixmerex library: holds a Symja 3.0.0 parse tree.
package org.ixmerex.parser.client.ast;

public class ASTNode {
    public final org.matheclipse.parser.client.ast.ASTNode node;

    public ASTNode(org.matheclipse.parser.client.ast.ASTNode node) {
        this.node = node;
    }
}
