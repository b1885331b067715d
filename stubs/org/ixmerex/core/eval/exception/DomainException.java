// Stands in for the unavailable org.ixmerex library: a domain that can't be built.
package org.ixmerex.core.eval.exception;

import org.ixmerex.parser.client.math.MathException;

public class DomainException extends MathException {
    public DomainException() {
        super("Domain");
    }
}
