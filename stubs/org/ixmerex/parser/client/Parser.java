// Stands in for the unavailable org.ixmerex library: Symja 3.0.0's parser.
package org.ixmerex.parser.client;

import org.ixmerex.parser.client.ast.ASTNode;
import org.ixmerex.parser.client.math.MathException;

public class Parser {
    private final boolean relaxedSyntax;

    public Parser() {
        this(false);
    }

    public Parser(boolean relaxedSyntax) {
        this.relaxedSyntax = relaxedSyntax;
    }

    public ASTNode parse(String expression) {
        try {
            return new ASTNode(new org.matheclipse.parser.client.Parser(relaxedSyntax).parse(expression));
        } catch (org.matheclipse.parser.client.math.MathException e) {
            throw MathException.of(e);
        }
    }
}
