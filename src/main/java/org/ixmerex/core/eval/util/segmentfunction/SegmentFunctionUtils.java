/*
 * Sorts piecewise domain conditions into increasing order, merges neighbours into one list of
 * conditions on a single variable, and provides the three-way numeric comparison these steps rely
 * on. sortAndMergeDomains rewrites rays as intervals bounded by Infinity and joins pieces that
 * touch or overlap. It throws DomainException for some overlaps that involve rays. compareNum is
 * also used by the evaluate, solve and value-domain classes.
 */
package org.ixmerex.core.eval.util.segmentfunction;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.ixmerex.core.eval.exception.DomainException;
import org.ixmerex.core.expression.F;
import org.ixmerex.core.interfaces.IAST;
import org.ixmerex.core.interfaces.IExpr;

public class SegmentFunctionUtils {
	
	  public static IExpr sortAndMergeDomains(List<IExpr> subDomains,IExpr varibleHead) {
		  Collections.sort(subDomains,new Comparator<IExpr>(){
			  @Override
			  public int compare(IExpr o1, IExpr o2) {
				  // Less and LessEqual rays order ahead of every other recognised form, and among
				  // themselves by bound. Intervals, points and Greater-type rays order by their
				  // left bound. res stays -1 for heads not matched, and a -2 from compareNum
				  // passes through as a negative result.
				  int res=-1;
				  boolean o1HeadEqualsX = o1.head().equals(varibleHead);
				  boolean o2HeadEqualsX = o2.head().equals(varibleHead);
				  boolean o1IsLess = o1.head().equals(F.Less)||o1.head().equals(F.LessEqual);
				  boolean o1IsEqual = o1.head().equals(F.Equal);
				  boolean o1IsGreater = o1.head().equals(F.Greater)||o1.head().equals(F.GreaterEqual);
				  boolean o2IsLess = o2.head().equals(F.Less)||o2.head().equals(F.LessEqual);
				  boolean o2IsEqual = o2.head().equals(F.Equal);
				  boolean o2IsGreater = o2.head().equals(F.Greater)||o2.head().equals(F.GreaterEqual);
				
				  if(o1HeadEqualsX){
					  if(o2HeadEqualsX){
						  res= compareNum(o1.getAt(1).getAt(2), o2.getAt(1).getAt(2));
					  }else if(o2IsGreater||o2IsEqual){
						  res= compareNum(o1.getAt(1).getAt(2), o2.getAt(2));
					  }else if(o2IsLess){
						  res= 1;
					  }
				  }else{
					  if(o2HeadEqualsX){
						  if(o1IsLess){
							  res= -1;
						  }else if(o1IsGreater||o1IsEqual){
							  res= compareNum(o1.getAt(2), o2.getAt(1).getAt(2));
						  }
					  }else if(o1IsLess&&o2IsLess){
						  res= compareNum(o1.getAt(2), o2.getAt(2));
					  }else if(o1IsLess&&(o2IsGreater||o2IsEqual)){
						  res= -1;		
					  }else if((o1IsGreater||o1IsEqual)&&o2IsLess){
						  res= 1;
					  }else if((o1IsGreater||o1IsEqual)&&(o2IsGreater||o2IsEqual)){
						  res= compareNum(o1.getAt(2), o2.getAt(2));					
					  }
				}
				return res;
			}
		  });
		  // result starts as an empty List, so size 1 (head only) marks the first sorted domain,
		  // which seeds the list. A Less-type ray becomes an interval from -Infinity, and a
		  // Greater-type ray becomes an interval up to Infinity.
		  IAST result = F.List();	  
		  for(IExpr domain:subDomains){
			if(result.size()==1){
				
				if(domain.head().equals(F.Equal)){
					result.add(domain);				
				}else if(domain.head().equals(F.Less)||domain.head().equals(F.LessEqual)){
					result.add(F.binaryAST2(varibleHead, F.Greater(varibleHead, F.Negate(F.CInfinity)), domain));				   				
				}else if(domain.head().equals(F.Greater)||domain.head().equals(F.GreaterEqual)){
						result.add(F.binaryAST2(varibleHead, domain, F.Less(varibleHead, F.CInfinity)));					
				}else{
					result.add(domain);
				}
				continue;
			}
			
			// From here the new domain is merged into the last entry. A last entry without the
			// variable head is a condition kept as it was, such as an Equal point. An interval
			// starting exactly at that point absorbs it with an inclusive lower end, and a
			// Greater-type ray at that point does the same with an Infinity upper end.
			IExpr lastDomain = result.last();
			if(!lastDomain.head().equals(varibleHead)){
				if(domain.head().equals(varibleHead)){
					int compareLeft;
					compareLeft = compareNum(lastDomain.getAt(2), domain.getAt(1).getAt(2));
					if(compareLeft == 0){
						result.set(result.size()-1, F.binaryAST2(varibleHead, F.GreaterEqual(varibleHead, lastDomain.getAt(2)), domain.getAt(2)));
					}else{
						result.add(domain);
					}
				}else if(domain.head().equals(F.Greater)||domain.head().equals(F.GreaterEqual)){
					int compareLeft;
					compareLeft = compareNum(lastDomain.getAt(2), domain.getAt(2));
					if(compareLeft == 0){
						result.set(result.size()-1, F.binaryAST2(varibleHead, F.GreaterEqual(varibleHead, lastDomain.getAt(2)), F.Less(varibleHead, F.CInfinity)));
					}else{
						result.add(F.binaryAST2(varibleHead, domain, F.Less(varibleHead, F.CInfinity)));
					}		
				}else{	
					result.add(domain);
				}
				continue;
			}
			
			// A point equal to the interval's upper bound closes that end, and a point beyond it
			// is appended. A point inside, or one that cannot be compared, adds nothing.
			if(domain.head().equals(F.Equal)){
				int compareRight;
				compareRight= compareNum(domain.getAt(2), lastDomain.getAt(2).getAt(2));
				if(compareRight == 0){
					result.set(result.size()-1, F.binaryAST2(varibleHead, lastDomain.getAt(1), F.LessEqual(varibleHead, domain.getAt(2))));
				}else if(compareRight == 1){
					result.add(domain);
				}
			}else if(domain.head().equals(F.Less)||domain.head().equals(F.LessEqual)){
				int compareRight;
				// Each replacement starts at -Infinity, as the first Less-type ray was seeded. A
				// larger bound replaces the upper condition, and an equal bound keeps the
				// inclusive one if either is. A smaller or incomparable bound throws.
				compareRight= compareNum(lastDomain.getAt(2).getAt(2), domain.getAt(2));
				if(compareRight == -1){
					result.set(result.size()-1, F.binaryAST2(varibleHead,F.Greater(varibleHead, F.CNInfinity), domain));					
				}else if(compareRight == 0){
					if(domain.head().equals(F.LessEqual)){
						result.set(result.size()-1, F.binaryAST2(varibleHead,F.Greater(varibleHead, F.CNInfinity), domain));
					}else{
						result.set(result.size()-1, F.binaryAST2(varibleHead,F.Greater(varibleHead, F.CNInfinity), lastDomain.getAt(2)));		
					}
				}else{
					throw new DomainException();
				}
				
			}else if(domain.head().equals(F.Greater)||domain.head().equals(F.GreaterEqual)){
				int compareRight;
				compareRight = compareNum(lastDomain.getAt(2).getAt(2), domain.getAt(2));
				// Example: last x[x>-Infinity, x<2] with x>=2 gives compareRight 0 and merges into
				// x[x>-Infinity, x<Infinity]. With x>2 instead, the point 2 stays excluded and a
				// separate interval is appended. A bound below the upper end, or an incomparable
				// one, throws.
				if(compareRight == 0){
					if(domain.head().equals(F.GreaterEqual)||lastDomain.getAt(2).head().equals(F.LessEqual)){
						result.set(result.size()-1, F.binaryAST2(varibleHead, lastDomain.getAt(1), F.Less(varibleHead, F.CInfinity)));
					}else{
						result.add(F.binaryAST2(varibleHead, domain, F.Less(varibleHead, F.CInfinity)));		
					}	
				}else if(compareRight == -1){
					result.add(F.binaryAST2(varibleHead, domain, F.Less(varibleHead, F.CInfinity)));				
				}else{
					throw new DomainException();
				}
			}else{
				int compareLeftRight,compareRightRight;
				// A lower bound touching the last upper bound merges when either end is inclusive,
				// and a gap appends. On overlap, the later upper end is kept only if it reaches
				// further, or reaches equally far but is inclusive. Example: x[x>=0, x<3] then
				// x[x>=1, x<=3] gives compareLeftRight -1 and compareRightRight 0, so the entry
				// becomes x[x>=0, x<=3].
				compareLeftRight= compareNum(domain.getAt(1).getAt(2), lastDomain.getAt(2).getAt(2));
				compareRightRight= compareNum(domain.getAt(2).getAt(2), lastDomain.getAt(2).getAt(2));
				if(compareLeftRight == 0){
					if(domain.getAt(1).head().equals(F.GreaterEqual)||lastDomain.getAt(2).head().equals(F.LessEqual)){
						result.set(result.size()-1, F.binaryAST2(varibleHead, lastDomain.getAt(1), domain.getAt(2)));
					}else{
						result.add(domain);										}
				}else if(compareLeftRight == 1){
					result.add(domain);				
				}else{
					if(compareRightRight == 1){
						result.set(result.size()-1, F.binaryAST2(varibleHead, lastDomain.getAt(1), domain.getAt(2)));
					}else if(compareRightRight == 0){
						if(domain.getAt(2).head().equals(F.LessEqual)){
							result.set(result.size()-1, F.binaryAST2(varibleHead, lastDomain.getAt(1), domain.getAt(2)));
						}
					}
				}
			}		  
		  }
		  return result;
	  }
	  
	// returns 1 if a > b, 0 if a == b, -1 if a < b and -2 if the comparison can't be decided
	public static int compareNum(IExpr a, IExpr b){
		
		// Boolean.parseBoolean accepts true in any case. A result printing as true gives 0 or 1,
		// and one printing as false gives -1. Any other printed result falls through to -2.
		String comp = F.eval(F.GreaterEqual(a, b)).toString();
		if(Boolean.parseBoolean(comp)){
			return Boolean.parseBoolean(F.eval(F.Equal(a, b)).toString())?0:1;
		}else{
			if(comp.equalsIgnoreCase("false")){
				return -1;
			}
		}
		return -2;
	}
}
