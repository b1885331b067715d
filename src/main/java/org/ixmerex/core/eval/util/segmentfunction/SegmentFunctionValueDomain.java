/*
 * Computes the range of a piecewise function by bounding each piece in y, then merging those
 * bounds with sortAndMergeDomains over y. Point pieces and pieces with zero derivative give y ==
 * value. Other pieces start from the values at their domain ends, taken from getEdges, and are
 * widened by the function's values at derivative zeros strictly inside the domain. A derivative
 * that stays unevaluated, or ends that cannot be ordered, raise DomainException.
 */
package org.ixmerex.core.eval.util.segmentfunction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ixmerex.core.eval.exception.DomainException;
import org.ixmerex.core.expression.F;
import org.ixmerex.core.interfaces.IAST;
import org.ixmerex.core.interfaces.IExpr;

public class SegmentFunctionValueDomain {
	
	
	public static IExpr getValueDomain(Map<IExpr,IExpr> subSegments){			
		Iterator<IExpr> keyIterator = subSegments.keySet().iterator();
		IExpr domain,function,oneDegreeDerivative,left,right,value;
		IAST oneDegreeDerivativeResult,zeroPoints;
		List<IExpr> valueDomains=new ArrayList<IExpr>();
		IExpr[] edges;
		boolean shouldHandle;
		int compareWithEdge;
		
		while(keyIterator.hasNext()){
			domain=keyIterator.next();
			function = subSegments.get(domain);
			if(domain.head().equals(F.Equal)){
				valueDomains.add(F.Equal(F.y, F.eval(function.replaceAll(F.Rule(F.x, domain.getAt(2))))));
				continue;
			}
			
			oneDegreeDerivative = F.eval(F.D(function, F.x));
			// A result still containing D means the derivative was not computed, so the range is
			// rejected.
			if(!oneDegreeDerivative.isFree(F.D)){
				throw new DomainException();
			}
			if(oneDegreeDerivative.equals(F.C0)){
				valueDomains.add(F.Equal(F.y, function));
				continue;
			}
			// With no x left in the derivative, the equation solved below is function == 0
			// instead.
			if(oneDegreeDerivative.isFree(F.x)){
				oneDegreeDerivative = function;
			}
			
			oneDegreeDerivativeResult = (IAST)F.eval(F.Solve(F.binaryAST2(F.Equal, oneDegreeDerivative, F.C0),F.x));
			zeroPoints = F.List();
			// Each kept solution contributes the right side of its first rule as a candidate
			// point.
			for(IExpr result:oneDegreeDerivativeResult){
				if(!result.equals(F.p)){
					zeroPoints.add(result.getAt(1).getAt(2));
				}
			}
			
			
			edges = getEdges(function,domain);
			left = edges[0];
			right = edges[1];
			shouldHandle=false;
			
			// Only points strictly inside the domain widen the range. Example: x^2 on x[x>=-1,
			// x<=2] starts as y[y>=1, y<=4]. The zero 0 lies inside with value 0, and 1 is not
			// below 0, so the lower bound becomes y>=0, giving y[y>=0, y<=4].
			for(IExpr zeroPoint:zeroPoints){
				value = F.eval(function.replaceAll(F.Rule(F.x, zeroPoint)));
				if((domain.head().equals(F.Less)||domain.head().equals(F.LessEqual))
					&&SegmentFunctionUtils.compareNum(zeroPoint, domain.getAt(2))==-1){
					shouldHandle = true;
				}else if((domain.head().equals(F.Greater)||domain.head().equals(F.GreaterEqual))
						&&SegmentFunctionUtils.compareNum(zeroPoint, domain.getAt(2))==1){
					shouldHandle = true;
				}else if(domain.head().equals(F.x)&&SegmentFunctionUtils.compareNum(zeroPoint, domain.getAt(1).getAt(2))==1
						&&SegmentFunctionUtils.compareNum(zeroPoint, domain.getAt(2).getAt(2))==-1){
					shouldHandle = true;
				}
				
				if(shouldHandle){
					// Reset so each later point is tested on its own position.
					shouldHandle=false;
					
					compareWithEdge=SegmentFunctionUtils.compareNum(left.getAt(2), value);
					// An undecided comparison (-2) also moves the bound to value.
					if(compareWithEdge!=-1){
						left = F.GreaterEqual(F.y, value);
					}
					compareWithEdge=SegmentFunctionUtils.compareNum(right.getAt(2), value);
					if(compareWithEdge!=1){
						right = F.LessEqual(F.y, value);
					}
				}
			}
			
			// Non-point pieces take the y[lower, upper] layout, so the merge treats them like x
			// intervals.
			valueDomains.add(F.binaryAST2(F.y, left, right));
		}
		
		return SegmentFunctionUtils.sortAndMergeDomains(valueDomains,F.y);

	}
	
	
	
	//edges[0] is the left ,and edges[1] is the right;
	private static IExpr[] getEdges(IExpr function,IExpr domain){	
		// Evaluates the function at both ends of the domain, at -Infinity or Infinity for rays. It
		// then orders the two values so res[0] is the lower y bound, with an excluded x end giving
		// an open bound. Values that can't be compared reject the piece.
		IExpr left,right;
		int compare;
		IExpr[] res =new IExpr[2] ;
		
		// Less ray: the value at -Infinity pairs with an open bound at the end value. When the
		// function falls, the two swap roles and the open end becomes the lower bound.
		if(domain.head().equals(F.Less)){	
			left = F.eval(function.replaceAll(F.Rule(F.x, F.CNInfinity)));
			right = F.eval(function.replaceAll(F.Rule(F.x, domain.getAt(2))));
			compare=SegmentFunctionUtils.compareNum(left, right);
			if(compare==-1||compare==0){
				res[0] = F.GreaterEqual(F.y, left);
				res[1] = F.Less(F.y, right);
			}else if(compare==1){
				res[0] = F.Greater(F.y, right);
				res[1] = F.LessEqual(F.y, left);
			}
		}else if(domain.head().equals(F.LessEqual)){
			left = F.eval(function.replaceAll(F.Rule(F.x, F.CNInfinity)));
			right = F.eval(function.replaceAll(F.Rule(F.x, domain.getAt(2))));
			compare=SegmentFunctionUtils.compareNum(left, right);
			if(compare==-1||compare==0){
				res[0] = F.GreaterEqual(F.y, left);
				res[1] = F.LessEqual(F.y, right);
			}else if(compare==1){
				res[0] = F.GreaterEqual(F.y, right);
				res[1] = F.LessEqual(F.y, left);
			}
		}else if(domain.head().equals(F.Greater)){	
			left = F.eval(function.replaceAll(F.Rule(F.x, domain.getAt(2))));
			right = F.eval(function.replaceAll(F.Rule(F.x, F.CInfinity)));
			compare=SegmentFunctionUtils.compareNum(left, right);
			if(compare==-1||compare==0){
				res[0] = F.Greater(F.y, left);
				res[1] = F.LessEqual(F.y, right);				
			}else if(compare==1){
				res[0] = F.GreaterEqual(F.y, right);
				res[1] = F.Less(F.y, left);		
			}
		}else if(domain.head().equals(F.GreaterEqual)){
			right = F.eval(function.replaceAll(F.Rule(F.x, F.CInfinity)));
			left = F.eval(function.replaceAll(F.Rule(F.x, domain.getAt(2))));
			compare=SegmentFunctionUtils.compareNum(left, right);
			if(compare==-1||compare==0){
				res[0] = F.GreaterEqual(F.y, left);
				res[1] = F.LessEqual(F.y, right);
			}else if(compare==1){
				res[0] = F.GreaterEqual(F.y, right);
				res[1] = F.LessEqual(F.y, left);
			}
		}else{
			// Interval: each y bound keeps the inclusivity of the x end it came from. Example: f =
			// -x on x[x>0, x<=1] gives left 0, right -1 and compare 1, so the bounds become y>=-1
			// from the closed right end and y<0 from the open left end.
			left = F.eval(function.replaceAll(F.Rule(F.x, domain.getAt(1).getAt(2))));
			right = F.eval(function.replaceAll(F.Rule(F.x, domain.getAt(2).getAt(2))));
			boolean leftHasEqual,rightHasEqual;
			leftHasEqual=domain.getAt(1).head().equals(F.GreaterEqual);
			rightHasEqual=domain.getAt(2).head().equals(F.LessEqual);
			compare=SegmentFunctionUtils.compareNum(left, right);
			if(compare==-1||compare==0){
				res[0] = leftHasEqual?F.GreaterEqual(F.y, left):F.Greater(F.y, left);
				res[1] = rightHasEqual?F.LessEqual(F.y, right):F.Less(F.y, right);
			}else if(compare==1){
				res[0] = rightHasEqual?F.GreaterEqual(F.y, right):F.Greater(F.y, right);
				res[1] = leftHasEqual?F.LessEqual(F.y, left):F.Less(F.y, left);
			}
		}
		if(res[0]==null){
			throw new DomainException();
		}
		
		return res;
	}
}
