// Stands in for the unavailable org.ixmerex library: Symja 3.0.0's SyntaxError under the old name.
package org.ixmerex.parser.client;

import org.ixmerex.parser.client.math.MathException;

public class SyntaxError extends MathException {
    public SyntaxError(String message, Throwable cause) {
        super(message, cause);
    }
}
