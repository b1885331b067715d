// Stands in for the unavailable org.ixmerex library: Symja 3.0.0's MathException under the old name.
package org.ixmerex.parser.client.math;

public class MathException extends RuntimeException {
    public MathException(String message) {
        super(message);
    }

    public MathException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The old-named form of a 3.0.0 exception: SyntaxError stays a SyntaxError. */
    public static MathException of(org.matheclipse.parser.client.math.MathException e) {
        if (e instanceof org.matheclipse.parser.client.SyntaxError) {
            return new org.ixmerex.parser.client.SyntaxError(e.getMessage(), e);
        }
        return new MathException(e.getMessage(), e);
    }
}
