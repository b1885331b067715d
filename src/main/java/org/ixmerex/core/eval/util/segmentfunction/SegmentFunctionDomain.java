/*
 * Returns the overall domain of a piecewise function: it gathers the domain conditions used as map
 * keys, then sorts and merges them over x.
 */
package org.ixmerex.core.eval.util.segmentfunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ixmerex.core.expression.F;
import org.ixmerex.core.interfaces.IExpr;

public class SegmentFunctionDomain {
	
	public static IExpr getDomain(Map<IExpr,IExpr> subSegments){
		List<IExpr> subDomains = new ArrayList<IExpr>(subSegments.keySet());
		
		return SegmentFunctionUtils.sortAndMergeDomains(subDomains,F.x);
	}				  
}
