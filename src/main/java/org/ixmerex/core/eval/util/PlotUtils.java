/*
 * Classifies an equation in F.x and F.y as a circle, ellipse, hyperbola, parabola or other, and
 * computes the points and lines a plot can mark. getExtraInfo expands lhs minus rhs and reads it
 * once as a polynomial in F.x and once in F.y. It rejects degree pairs that cannot form one of
 * these shapes. getParams then completes the squares into five coefficients, getPolynomialType
 * picks the shape from their signs, and one of the four get...ExtraInfo methods fills a map keyed
 * by the String constants. An exception anywhere yields a map holding only TYPE = OTHER.
 */
package org.ixmerex.core.eval.util;

import edu.jas.poly.GenPolynomial;
import edu.jas.poly.Monomial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixmerex.core.convert.JASIExpr;
import org.ixmerex.core.expression.ExprRingFactory;
import org.ixmerex.core.expression.F;
import org.ixmerex.core.interfaces.IAST;
import org.ixmerex.core.interfaces.IExpr;

public class PlotUtils {
	/**
	 * Keys of the map built by getExtraInfo. TYPE maps to a PolynomialType and the others to
	 * F.List values. Point lists are flat x, y pairs, and line lists hold F.Equal expressions.
	 */
	public static final String TYPE = "Type";
	public static final String FOCUS_POINT = "FocusPoint";
	public static final String CENTER_POINT = "CenterPoint";
	public static final String ASYMPTOTICLINE = "AsymptoticLine";
	public static final String MINPOINT = "MinPoint";
	public static final String MAXPOINT = "MaxPoint";
	public static final String NEATLINE = "NeatLine";

	public enum PolynomialType {
		OTHER, CIRCLE, ELLIPSE, HYPERBOLA, PARABOLA
	}

	/**
	 * The first two args of ast are the two sides of the equation. A fresh map is returned; for
	 * OTHER it holds only TYPE, because no case of the switch runs.
	 */
	public static Map<String, Object> getExtraInfo(IAST ast) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			IExpr expandExpr = F.evalExpandAll(F.Subtract(ast.arg1(), ast.arg2()));
			JASIExpr xEJas = new JASIExpr(new ArrayList<IExpr>() {
				{
					this.add(F.x);
				}
			}, new ExprRingFactory());
			GenPolynomial<IExpr> xEPoly = xEJas.expr2IExprJAS(expandExpr);
			JASIExpr yEJas = new JASIExpr(new ArrayList<IExpr>() {
				{
					this.add(F.y);
				}
			}, new ExprRingFactory());
			GenPolynomial<IExpr> yEPoly = yEJas.expr2IExprJAS(expandExpr);
			// The accepted (x, y) degree pairs are (2, 2), (1, 2) and (2, 1); anything else, such
			// as a line (1, 1) or a cubic, returns OTHER at once.
			if (yEPoly.degree() != 2) {
				if (yEPoly.degree() == 1) {
					if (xEPoly.degree() != 2) {
						result.put(TYPE, PolynomialType.OTHER);
						return result;
					}
				} else {
					result.put(TYPE, PolynomialType.OTHER);
					return result;
				}
			} else {
				if (xEPoly.degree() != 2) {
					if (xEPoly.degree() == 1) {
						if (yEPoly.degree() != 2) {
							result.put(TYPE, PolynomialType.OTHER);
							return result;
						}
					} else {
						result.put(TYPE, PolynomialType.OTHER);
						return result;
					}
				}
			}
			// If the expansion is not an IAST the cast throws, and the catch below turns that into
			// OTHER.
			List<IExpr> params = getParams(xEPoly, yEPoly, (IAST) expandExpr);
			// Passing params lets getPolynomialType skip recomputing them, but it still repeats
			// the expansion and the degree checks.
			PolynomialType type = getPolynomialType(ast, params);
			IExpr xA = params.get(0), xB = params.get(1), yA = params.get(2), yB = params.get(3), c = params
					.get(4);
			switch (type) {
			case CIRCLE:
				result = getCircleExtraInfo(xA, xB, yA, yB, c);
				break;
			case ELLIPSE:
				result = getEllipseExtraInfo(xA, xB, yA, yB, c);
				break;
			case HYPERBOLA:
				result = getHyperholaExtraInfo(xA, xB, yA, yB, c);
				break;
			case PARABOLA:
				result = getParabolaExtraInfo(xA, xB, yA, yB, c);
				break;
			}
			// Put after the switch because the helper's map replaces result.
			result.put(TYPE, type);
		} catch (Exception e) {
			result.put(TYPE, PolynomialType.OTHER);
		}
		return result;
	}

	/**
	 * Can be called on its own with null params, in which case they are computed here. An equation
	 * missing either variable is OTHER before any expansion.
	 */
	public static PolynomialType getPolynomialType(IAST ast, List<IExpr> params) {
		if (ast.isFree(F.x) || ast.isFree(F.y))
			return PolynomialType.OTHER;
		try {
			IExpr expandExpr = F.evalExpandAll(F.Subtract(ast.arg1(), ast.arg2()));
			JASIExpr xEJas = new JASIExpr(new ArrayList<IExpr>() {
				{
					this.add(F.x);
				}
			}, new ExprRingFactory());
			GenPolynomial<IExpr> xEPoly = xEJas.expr2IExprJAS(expandExpr);
			JASIExpr yEJas = new JASIExpr(new ArrayList<IExpr>() {
				{
					this.add(F.y);
				}
			}, new ExprRingFactory());
			GenPolynomial<IExpr> yEPoly = yEJas.expr2IExprJAS(expandExpr);
			if (yEPoly.degree() != 2) {
				if (yEPoly.degree() == 1) {
					if (xEPoly.degree() != 2) {
						return PolynomialType.OTHER;
					}
				} else {
					return PolynomialType.OTHER;
				}
			} else {
				if (xEPoly.degree() != 2) {
					if (xEPoly.degree() == 1) {
						if (yEPoly.degree() != 2) {
							return PolynomialType.OTHER;
						}
					} else {
						return PolynomialType.OTHER;
					}
				}
			}
			if (params == null) {
				params = getParams(xEPoly, yEPoly, (IAST) expandExpr);
			}
			IExpr xA = params.get(0), yA = params.get(2), c = params.get(4);
			// Checked before the sign tests because a degree of 1 leaves that variable's square
			// coefficient at zero.
			if (xEPoly.degree() == 1 || yEPoly.degree() == 1) {
				return PolynomialType.PARABOLA;
			}
			// Squares of equal sign form an ellipse only when c has the opposite sign, and equal
			// coefficients make it a circle. Example: x^2 + y^2 - 4 gives xA = yA = 1 and c = -4,
			// so CIRCLE, while x^2 + y^2 + 4 gives c = 4 and OTHER. A zero c is OTHER for positive
			// squares but reaches CIRCLE or ELLIPSE for negative ones.
			if (xA.isNegative() && yA.isNegative()) {
				return c.isNegative() ? PolynomialType.OTHER : (xA.equals(yA) ? PolynomialType.CIRCLE : PolynomialType.ELLIPSE);
			} else if (!xA.isNegative() && !yA.isNegative()) {
				return !c.isNegative() ?  PolynomialType.OTHER: (xA.equals(yA) ? PolynomialType.CIRCLE : PolynomialType.ELLIPSE);
			} else if (xA.isNegative() && !yA.isNegative() || !xA.isNegative() && yA.isNegative()) {
				return PolynomialType.HYPERBOLA;
			}
		} catch (Exception e) {
		}
		return PolynomialType.OTHER;
	}

	/**
	 * Completes the square, so the expansion equals xA(x + xB/(2xA))^2 + yA(y + yB/(2yA))^2 + c.
	 * The list is xA, xB, yA, yB, c in that order and is read by index elsewhere. Example: x^2 +
	 * y^2 - 2x - 3 gives 1, -2, 1, 0 and c = -(4/4) + 0 - 3 = -4.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static List<IExpr> getParams(GenPolynomial<IExpr> xEPoly, GenPolynomial<IExpr> yEPoly, IAST expandAST) {
		IExpr xA = F.C0, xB = F.C0;
		// Only exponents 2 and 1 are kept; the constant comes from the expansion's numeric terms
		// below instead.
		for (Monomial<IExpr> monomial : xEPoly) {
			IExpr coeff = monomial.coefficient();
			long lExp = monomial.exponent().getVal(0);
			if (lExp == 2) {
				xA = coeff;
			} else if (lExp == 1) {
				xB = coeff;
			}
		}
		IExpr yA = F.C0, yB = F.C0;
		for (Monomial<IExpr> monomial : yEPoly) {
			IExpr coeff = monomial.coefficient();
			long lExp = monomial.exponent().getVal(0);
			if (lExp == 2) {
				yA = coeff;
			} else if (lExp == 1) {
				yB = coeff;
			}
		}

		IExpr expandNumber = null;
		// Sums the purely numeric terms of the expansion. Null marks that none has been seen yet,
		// and zero is used when there are none.
		for (int i = 1; i < expandAST.size(); i++) {
			if (expandAST.get(i).isNumber()) {
				if (expandNumber == null)
					expandNumber = expandAST.get(i);
				else {
					expandNumber = F.eval(F.Plus(expandNumber, expandAST.get(i)));
				}
			}
		}

		if (expandNumber == null) {
			expandNumber = F.C0;
		}

		IExpr xConstant = F.C0;
		IExpr yConstant = F.C0;

		// Without a linear term, or without a square as in the parabola case, nothing is completed
		// and the shift stays zero; this also avoids dividing by a zero xA.
		if (xB.isZero() || xA.isZero()) {
			xConstant = F.C0;
		} else {
			xConstant = F.Negate(F.Divide(F.Power(xB, F.C2), F.Times(F.C4, xA)));
		}
		if (yB.isZero() || yA.isZero()) {
			yConstant = F.C0;
		} else {
			yConstant = F.Negate(F.Divide(F.Power(yB, F.C2), F.Times(F.C4, yA)));
		}

		IExpr c = F.eval(F.Plus(xConstant, yConstant, expandNumber));
		List<IExpr> result = new ArrayList<IExpr>();
		result.add(xA);
		result.add(xB);
		result.add(yA);
		result.add(yB);
		result.add(c);
		return result;
	}

	private static Map<String, Object> getCircleExtraInfo(IExpr xA, IExpr xB, IExpr yA, IExpr yB, IExpr c) {
		Map<String, Object> result = new HashMap<String, Object>();
		IAST resultValue = F.List();
		// The center is -xB/(2xA), -yB/(2yA); for x^2 + y^2 - 2x - 3 that is (1, 0). No radius is
		// stored.
		resultValue.add(F.evaln(F.Negate(F.Divide(xB, F.Times(F.C2, xA)))));
		resultValue.add(F.evaln(F.Negate(F.Divide(yB, F.Times(F.C2, yA)))));
		result.put(CENTER_POINT, resultValue);
		return result;
	}

	/*
	 * Center point and the two foci on the major axis of an ellipse.
	 */
	private static Map<String, Object> getEllipseExtraInfo(IExpr xA, IExpr xB, IExpr yA, IExpr yB, IExpr c) {
		Map<String, Object> result = new HashMap<String, Object>();
		IExpr centerX = F.Negate(F.Divide(xB, F.Times(F.C2, xA)));
		IExpr centerY = F.Negate(F.Divide(yB, F.Times(F.C2, yA)));
		IAST invXA = F.Divide(F.C1, xA);
		IAST invYA = F.Divide(F.C1, yA);
		IAST centerPointResultValue = F.List();
		centerPointResultValue.add(F.evaln(centerX));
		centerPointResultValue.add(F.evaln(centerY));
		result.put(CENTER_POINT, centerPointResultValue);

		IAST focusPointResultValue = F.List();
		// The larger squared semi-axis, -c/xA or -c/yA, picks the axis holding the foci, at focusC
		// from the center. Example: x^2 + 4y^2 - 4 has 4 > 1, focusC = sqrt(4 - 1) = sqrt(3) and
		// foci (±sqrt(3), 0). The list is flat: x1, y1, x2, y2.
		if (F.evalTrue(F.Greater(F.Times(F.Negate(c), invXA), F.Times(F.Negate(c), invYA)))) {
			IExpr focusC = F.Sqrt(F.Plus(F.Times(F.Negate(c), invXA), F.Times(c, invYA)));
			focusPointResultValue.add(F.evaln(F.Plus(focusC, centerX)));
			focusPointResultValue.add(F.evaln(centerY));
			focusPointResultValue.add(F.evaln(F.Plus(F.Negate(focusC), centerX)));
			focusPointResultValue.add(F.evaln(centerY));
		} else {
			IExpr focusC = F.Sqrt(F.Plus(F.Times(F.Negate(c), invYA), F.Times(c, invXA)));
			focusPointResultValue.add(F.evaln(centerX));
			focusPointResultValue.add(F.evaln(F.Plus(focusC, centerY)));
			focusPointResultValue.add(F.evaln(centerX));
			focusPointResultValue.add(F.evaln(F.Plus(F.Negate(focusC), centerY)));
		}
		result.put(FOCUS_POINT, focusPointResultValue);
		return result;
	}

	/**
	 * Center point, asymptotic lines and foci of a hyperbola.
	 */
	private static Map<String, Object> getHyperholaExtraInfo(IExpr xA, IExpr xB, IExpr yA, IExpr yB, IExpr c) {
		Map<String, Object> result = new HashMap<String, Object>();
		IExpr centerX = F.Negate(F.Divide(xB, F.Times(F.C2, xA)));
		IExpr centerY = F.Negate(F.Divide(yB, F.Times(F.C2, yA)));
		IAST centerPointResultValue = F.List();
		centerPointResultValue.add(F.evaln(centerX));
		centerPointResultValue.add(F.evaln(centerY));
		result.put(CENTER_POINT, centerPointResultValue);

		IAST asymptoticLineResultValue = F.List();
		// The slope is sqrt(-xA/yA), which is real because the signs differ. For x^2 - y^2 - 1 the
		// slope is 1, giving y = x and y = -x through the center.
		IExpr xADivyA = F.Sqrt(F.Divide(F.Negate(xA), yA));
		asymptoticLineResultValue.add(F.Equal(F.y,
				F.evaln(F.Plus(F.Times(xADivyA, F.Plus(F.x, F.Negate(centerX))), centerY))));
		asymptoticLineResultValue.add(F.Equal(F.y,
				F.evaln(F.Plus(F.Negate(F.Times(xADivyA, F.Plus(F.x, F.Negate(centerX)))), centerY))));

		result.put(ASYMPTOTICLINE, asymptoticLineResultValue);

		IAST focusPointResultValue = F.List();
		// The foci lie on the horizontal axis when c and xA have opposite signs, with zero c
		// counting as non-negative; otherwise they lie on the vertical axis. focusC is the root of
		// the sum of both squared semi-axes. Example: x^2 - y^2 - 1 has c = -1 and xA = 1, so
		// focusC = sqrt(1 + 1) = sqrt(2) and the foci are (±sqrt(2), 0).
		if (c.isNegative()) {
			if (xA.isNegative()) {
				IExpr focusC = F.Sqrt(F.Plus(F.Divide(c, xA), F.Divide(F.Negate(c), yA)));
				focusPointResultValue.add(F.evaln(centerX));
				focusPointResultValue.add(F.evaln(F.Plus(focusC, centerY)));
				focusPointResultValue.add(F.evaln(centerX));
				focusPointResultValue.add(F.evaln(F.Plus(F.Negate(focusC), centerY)));
			} else {
				IExpr focusC = F.Sqrt(F.Plus(F.Divide(F.Negate(c), xA), F.Divide(c, yA)));
				focusPointResultValue.add(F.evaln(F.Plus(focusC, centerX)));
				focusPointResultValue.add(F.evaln(centerY));
				focusPointResultValue.add(F.evaln(F.Plus(F.Negate(focusC), centerX)));
				focusPointResultValue.add(F.evaln(centerY));
			}
		} else {
			if (xA.isNegative()) {
				IExpr focusC = F.Sqrt(F.Plus(F.Divide(F.Negate(c), xA), F.Divide(c, yA)));
				focusPointResultValue.add(F.evaln(F.Plus(focusC, centerX)));
				focusPointResultValue.add(F.evaln(centerY));
				focusPointResultValue.add(F.evaln(F.Plus(F.Negate(focusC), centerX)));
				focusPointResultValue.add(F.evaln(centerY));
			} else {
				IExpr focusC = F.Sqrt(F.Plus(F.Divide(c, xA), F.Divide(F.Negate(c), yA)));
				focusPointResultValue.add(F.evaln(centerX));
				focusPointResultValue.add(F.evaln(F.Plus(focusC, centerY)));
				focusPointResultValue.add(F.evaln(centerX));
				focusPointResultValue.add(F.evaln(F.Plus(F.Negate(focusC), centerY)));
			}
		}
		result.put(FOCUS_POINT, focusPointResultValue);
		return result;
	}

	/**
	 * Focus point and directrix of a parabola; for a parabola in x also its vertex
	 * as maximum or minimum point.
	 */
	private static Map<String, Object> getParabolaExtraInfo(IExpr xA, IExpr xB, IExpr yA, IExpr yB, IExpr c) {
		Map<String, Object> result = new HashMap<String, Object>();
		IAST focusPointResultValue = F.List();
		IAST neatLineResultValue = F.List();

		// A zero yA means y is linear: y = -(xA/yB)(x - h)^2 - c/yB, with h = -xB/(2xA). The focus
		// lies -yB/(4xA) beyond the vertex (h, -c/yB) and the directrix the same distance on the
		// other side. Example: x^2 - y gives xA = 1, yB = -1, c = 0, focus (0, 1/4) and directrix
		// y = -1/4.
		if (yA.isZero()) {
			focusPointResultValue.add(F.evaln(F.Negate(F.Divide(xB, F.Times(F.C2, xA)))));
			focusPointResultValue
					.add(F.evaln(F.Subtract(F.Divide(F.Negate(yB), F.Times(F.C4, xA)), F.Divide(c, yB))));
			neatLineResultValue
					.add(F.Equal(F.y, F.evaln(F.Subtract(F.Divide(yB, F.Times(F.C4, xA)), F.Divide(c, yB)))));
			// These rebuild y as a quadratic in x, and the vertex formula below reduces to
			// (-xB/(2xA), -c/yB).
			IAST coefC = F.Divide(F.Subtract(F.Divide(F.Times(xB, xB), F.Times(F.C4, xA)), c), yB);
			IAST coefA = F.Divide(xA, yB);
			IAST coefB = F.Divide(xB, yB);
			// The curve opens downward when xA/yB is positive, so a non-negative coefA stores
			// MAXPOINT and a negative one MINPOINT. For x^2 - y, coefA is -1 and MINPOINT is (0,
			// 0).
			if (!F.eval(coefA).isNegative()) {
				IAST maxPointResultValue = F.List();
				maxPointResultValue.add(F.evaln(F.Divide(F.Negate(coefB), F.Times(F.C2, coefA))));
				maxPointResultValue.add(
						F.evaln(F.Divide(F.Subtract(F.Times(F.C4, coefA, coefC), F.Power(coefB, F.C2)), F.Times(F.C4, coefA))));
				result.put(MAXPOINT, maxPointResultValue);
			} else {
				IAST minPointResultValue = F.List();
				minPointResultValue.add(F.evaln(F.Divide(F.Negate(coefB), F.Times(F.C2, coefA))));
				minPointResultValue.add(
						F.evaln(F.Divide(F.Subtract(F.Times(F.C4, coefA, coefC), F.Power(coefB, F.C2)), F.Times(F.C4, coefA))));
				result.put(MINPOINT, minPointResultValue);
			}
		} else {
			// The mirror case, with x linear, uses the same formulas with x and y swapped, and no
			// vertex is stored.
			focusPointResultValue.add(F.evaln(F.Subtract(F.Divide(F.Negate(xB), F.Times(F.C4, yA)), F.Divide(c, xB))));
			focusPointResultValue.add(F.evaln(F.Negate(F.Divide(yB, F.Times(F.C2, yA)))));

			neatLineResultValue
					.add(F.Equal(F.x, F.evaln(F.Subtract(F.Divide(xB, F.Times(F.C4, yA)), F.Divide(c, xB)))));
		}

		// Both keys are set in either branch.
		result.put(FOCUS_POINT, focusPointResultValue);
		result.put(NEATLINE, neatLineResultValue);
		return result;
	}
}
