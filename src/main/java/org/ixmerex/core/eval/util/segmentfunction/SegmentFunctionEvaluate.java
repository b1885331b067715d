/*
 * Evaluates a piecewise function at a given x by finding a piece whose domain condition holds for
 * the value and substituting the value into that piece's expression. A domain is either a single
 * Equal, Less, LessEqual, Greater or GreaterEqual condition on x, or an expression with head x
 * that holds a lower condition and an upper condition. Every bound test goes through
 * SegmentFunctionUtils.compareNum.
 */
package org.ixmerex.core.eval.util.segmentfunction;

import java.util.Map;

import org.ixmerex.core.expression.F;
import org.ixmerex.core.interfaces.IExpr;

public class SegmentFunctionEvaluate {
	
	public static IExpr eval(Map<IExpr,IExpr> subSegments,IExpr xValue){
		// Pieces are tried in the map's iteration order and the first match returns, so
		// overlapping domains resolve by that order.
		for (Map.Entry<IExpr,IExpr> subSegment : subSegments.entrySet()) {		
			IExpr domain = subSegment.getKey(),function = subSegment.getValue();
			if(domain.head().equals(F.Equal)&&SegmentFunctionUtils.compareNum(domain.getAt(2),xValue)==0){
				return F.eval(function.replaceAll(F.Rule(F.x, xValue)));
			}
			if(domain.head().equals(F.Less)&&SegmentFunctionUtils.compareNum(domain.getAt(2),xValue)==1){
				return F.eval(function.replaceAll(F.Rule(F.x, xValue)));
			}
			if(domain.head().equals(F.LessEqual)){
				int dtoxV=SegmentFunctionUtils.compareNum(domain.getAt(2),xValue);
				if(dtoxV==0||dtoxV==1){
					return F.eval(function.replaceAll(F.Rule(F.x, xValue)));
				}
			}else if(domain.head().equals(F.Greater)&&SegmentFunctionUtils.compareNum(domain.getAt(2),xValue)==-1){
				return F.eval(function.replaceAll(F.Rule(F.x, xValue)));
			}else if(domain.head().equals(F.GreaterEqual)){
				int dtoxV=SegmentFunctionUtils.compareNum(domain.getAt(2), xValue);
				if(dtoxV==0||dtoxV==-1){
					return F.eval(function.replaceAll(F.Rule(F.x, xValue)));
				}
			}else if(domain.head().equals(F.x)){
				boolean hasLeftEqual,hasRightEqual;
				int dlToxV,dtoxV;
				hasLeftEqual=domain.getAt(1).head().equals(F.GreaterEqual);
				hasRightEqual=domain.getAt(2).head().equals(F.LessEqual);
				dlToxV=SegmentFunctionUtils.compareNum(domain.getAt(1).getAt(2),xValue);
				dtoxV = SegmentFunctionUtils.compareNum(domain.getAt(2).getAt(2),xValue);
				
				if(hasLeftEqual){
					if(hasRightEqual){
						if(dlToxV==1||dtoxV==-1){						
							continue;
						}
						return F.eval(function.replaceAll(F.Rule(F.x, xValue)));
					}else{
						if(dlToxV==1||dtoxV!=1){						
							continue;
						}
						return F.eval(function.replaceAll(F.Rule(F.x, xValue)));
					}
				}else if(hasRightEqual){
					if(dlToxV!=-1||dtoxV==-1){						
						continue;
					}
					return F.eval(function.replaceAll(F.Rule(F.x, xValue)));
				}else{
					if(dlToxV!=-1||dtoxV!=1){						
						continue;
					}
					return F.eval(function.replaceAll(F.Rule(F.x, xValue)));
				}
			}
							
		}
		// Null means no piece's condition was found to hold.
		return null;
	}

}
