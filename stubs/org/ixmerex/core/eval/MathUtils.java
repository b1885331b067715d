// Stands in for the unavailable org.ixmerex library: the base class of the app's MathUtils.
package org.ixmerex.core.eval;

public class MathUtils {
}
