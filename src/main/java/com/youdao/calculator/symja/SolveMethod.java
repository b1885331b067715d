/*
 * Builds Solve(formula,x) for one equation in the unknown from SettingParams and formats its
 * result. getExtraTip also inspects the equation itself: it rewrites it as a single expression,
 * parses it with the shared engine and, when it is a polynomial in x, picks a tip string resource
 * by degree.
 */
package com.youdao.calculator.symja;

import com.youdao.calculator.R;

import org.ixmerex.core.expression.F;
import org.ixmerex.core.interfaces.IExpr;
import org.ixmerex.core.interfaces.ISymbol;
import org.ixmerex.core.polynomials.ExprPolynomial;
import org.ixmerex.core.polynomials.ExprPolynomialRing;

public class SolveMethod extends AbstractMethod {
    public final static String KEY="Solve";
    @Override
    public String getLabel() {
        return "求解方程";
    }

    @Override
    public int getTypeCode() {
        return 21;
    }

    @Override
    public String getSymjaFormula() {

    	String input=SymjaManager.getInstance().getFormula();
    	String unknown=SettingParams.getUnKnown();
        return String.format("Solve(%s,%s)",input , unknown);
    }

    @Override
    public String getLog() {
        return "equation_click";
    }
    
	@Override
	public String formatOutput(String output){
		// Unlike the inequality methods there is no empty-set check here, so an empty result goes
		// through both formatOutput passes.
		String outnew=super.formatOutput(output).replace("\\to", "=");
		if(outnew.endsWith(",p\\}")){
			outnew=outnew.substring(0, outnew.length()-3)+"等无数解\\}";
		}
		return super.formatOutput(outnew);
	}
	
	@Override
	public Integer getExtraTip(String formula) {
		try{
			// rewrite "lhs==rhs" as "lhs-(rhs)"
			formula = formula.replace("==", "-(")+")";
			IExpr arg = SymjaManager.getInstance().getEvalEngine().parse(formula);
			
			ISymbol x = F.$s(SettingParams.getUnKnown());
			if (arg.isPolynomial(x)){
				ExprPolynomialRing r = new ExprPolynomialRing(F.List(x));
				ExprPolynomial pa = r.create(arg);
				int i = (int) pa.degree();
				// Degrees 1 to 4 each get their own tip; degree 0 and anything above 4 fall to the
				// default tip.
				switch(i){
					case 1:
						return R.string.tip_solveX1;
					case 2:
						return R.string.tip_solveX2;
					case 3: 
						return R.string.tip_solveX3;
					case 4:
						return R.string.tip_solveX4;
					default:
						return R.string.tip_solveXM5;
				}
			}
		}catch(Throwable t){
			t.printStackTrace();
		}
		
		
		// Reached when the expression is not a polynomial in x or when parsing or building the
		// polynomial throws.
		return null;
	}

    @Override
    public int getColor() {
        return 0xff84e8f9;
    }
}
