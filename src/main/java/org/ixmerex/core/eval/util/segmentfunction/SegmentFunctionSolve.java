/*
 * Solves f(x) = fValue over each piece of a piecewise function and collects the solutions in one
 * list. Point pieces are tested by substitution. Rays are solved by SolveMix together with their
 * condition. Intervals are solved against their lower condition, and the upper bound is then
 * checked on each solution.
 */
package org.ixmerex.core.eval.util.segmentfunction;

import java.util.Map;

import org.ixmerex.core.expression.F;
import org.ixmerex.core.interfaces.IAST;
import org.ixmerex.core.interfaces.IExpr;

public class SegmentFunctionSolve {
	
	public static IExpr solve(Map<IExpr,IExpr> subSegments,IExpr fValue){
		IAST solveMixExpression;
		IAST result = F.List();
		
		for (Map.Entry<IExpr,IExpr> subSegment : subSegments.entrySet()) {			
			IExpr domain = subSegment.getKey(),function = subSegment.getValue();
			if(domain.head().equals(F.Equal)){
				if(SegmentFunctionUtils.compareNum(fValue, F.eval(function.replaceAll(F.Rule(F.x, domain.getAt(2)))))==0){
					result.add(F.Rule(F.x, domain.getAt(2)));
				}
				continue;
			}
			if(!domain.head().equals(F.x)){			
					solveMixExpression = F.List();
					solveMixExpression.add(F.Equal(function, fValue));
					solveMixExpression.add(domain);
					IExpr tmpResults = F.eval(F.SolveMix(solveMixExpression,F.x));
					// Adds the whole evaluated result as one element, whereas the other branches
					// add individual rules.
					if(tmpResults!=null&&tmpResults.isFree(F.SolveMix)){
						result.add(tmpResults);
					}
								
			}else{
				boolean rightHasEqual ;
				int comapre;
				
				solveMixExpression = F.List();
				rightHasEqual = domain.getAt(2).head().equals(F.LessEqual);		
				solveMixExpression.add(F.Equal(function, fValue));
				solveMixExpression.add(domain.getAt(1)); 
				
				IAST tmpResults = (IAST)F.eval(F.SolveMix(solveMixExpression,F.x));
				if(tmpResults!=null&&tmpResults.isFree(F.SolveMix)){
					for(IExpr tmpResult:tmpResults){
						// Each solution's value is getAt(2). An inclusive upper bound keeps values
						// not above it; an exclusive one keeps only values strictly below.
						comapre = SegmentFunctionUtils.compareNum(tmpResult.getAt(2), domain.getAt(2).getAt(2));
						if(rightHasEqual&&comapre!=1){
							result.add(tmpResult);
						}else if(!rightHasEqual&&comapre==-1){						
							result.add(tmpResult);
						}
					}
				}
				
								
			}			
		}
		// size() counts the head, so 1 means nothing was added.
		if(result.size()<=1){
			result=null;
		}
		
		return result;
	}

}
