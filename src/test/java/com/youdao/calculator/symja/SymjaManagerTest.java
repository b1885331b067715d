/*
 * Drives the SymjaManager singleton the way the calculator page does: wait for the shared engine
 * through init, call setFormula, then read the automatic result, the list of offered methods, or
 * one method's formatted LaTeX output. setUp awaits the engine before every test because
 * setFormula, getMethods and evaluation all use it. The helpers auto, methods and result each call
 * setFormula first, so no formula from an earlier call carries over. The remaining tests call
 * MathUtils and StringUtils directly for parsing, error reporting and number formatting.
 */
package com.youdao.calculator.symja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.youdao.calculator.R;
import com.youdao.calculator.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine as the calculator page uses it: init, setFormula, then the auto result, the methods
 * offered and each method's result.
 */
@RunWith(RobolectricTestRunner.class)
public class SymjaManagerTest {
    private SymjaManager sm;

    /** Waits for the engine that the application starts (it stays built for the later tests). */
    static void awaitEngine() throws InterruptedException {
        // A one-element array lets the anonymous listener set a flag that this method then reads;
        // a plain local would have to be final and could not change.
        final boolean[] done = {false};
        SymjaManager.init(new SymjaManager.InitListener() {
            @Override
            public void onComplete() {
                done[0] = true;
            }
        });
        // Polls for up to two minutes. Each pass runs whatever is queued on the Robolectric main
        // looper, so a completion posted there is delivered inside the loop instead of waiting out
        // the timeout.
        long end = System.currentTimeMillis() + 120000;
        while (!done[0] && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test when the flag is still false after the deadline.
        assertTrue("engine started", done[0]);
    }

    @Before
    public void setUp() throws Exception {
        awaitEngine();
        sm = SymjaManager.getInstance();
    }

    /**
     * The second setFormula argument is always empty in these tests; the returned text holds the
     * exact part, then $$, then the decimal part, or is empty when there is no value.
     */
    private String auto(String formula) {
        sm.setFormula(formula, "");
        return sm.getAutoResult();
    }

    /**
     * Drops "Method" from each class's simple name, so IntegrateMethod becomes Integrate and
     * Solve2Method becomes Solve2, which keeps the expected lists short. initCalc goes straight to
     * getMethods, and the tests on "12" show it decides whether a plain computation gets Calc.
     */
    private List<String> methods(String formula, boolean initCalc) {
        sm.setFormula(formula, "");
        List<String> names = new ArrayList<>();
        for (BaseMethod m : sm.getMethods(initCalc)) {
            names.add(m.getClass().getSimpleName().replace("Method", ""));
        }
        return names;
    }

    /** The result page's text for the method of that kind offered for the formula. */
    private String result(String formula, Class<? extends BaseMethod> kind) {
        sm.setFormula(formula, "");
        for (BaseMethod m : sm.getMethods(true)) {
            if (kind.isInstance(m)) {
                // Evaluates the method's own Symja formula and formats the LaTeX as the result
                // page would; trim removes surrounding whitespace so expectations need no padding.
                return m.formatOutput(sm.evaluateAndConvertLaTex(m.getSymjaFormula())).trim();
            }
        }
        // fail throws, so the null return is never reached and exists only for the compiler.
        fail(kind.getSimpleName() + " not offered for " + formula);
        return null;
    }

    @Test
    public void autoResultGivesExactAndNumericParts() {
        // The exact part comes before $$ and the ten-decimal value after it: 5/12-1/8 = 10/24-3/24
        // = 7/24 ≈ 0.2916666667. For 1+2 the exact part is empty, leaving "$$= 3". arctan(1) also
        // gets its degree form, π/4 = 45°0′0″.
        assertEquals("= \\frac{7}{24}$$= 0.2916666667", auto("5/12-1/8"));
        assertEquals("$$= 3", auto("1+2"));
        assertEquals("= \\frac{\\pi}{4}= {45}^\\circ{0}^\\prime{0}^\\pprime$$= 0.7853981634", auto("arctan(1)"));
    }

    @Test
    public void autoResultSkipsVariablesInvalidValuesAndPlainNumbers() {
        // A free variable leaves nothing to evaluate, so the auto result is empty.
        for (String f : new String[]{"x+1", "a*2", "Sin(k)", "p", "y^2+z"}) {
            assertEquals(f, "", auto(f));
        }
        // Division by zero, Log(0) and an unfinished expression give an empty string, not an error
        // text.
        for (String f : new String[]{"1/0", "0/0", "Log(0)", "1+"}) {
            assertEquals(f, "", auto(f));
        }
        // A bare number yields only the separator, with both parts empty.
        assertEquals("$$", auto("3.5"));
    }

    @Test
    public void degreeMinuteSecondIsAnAngle() {
        // 30°15′20″ is 30 + 15/60 + 20/3600 ≈ 30.2556°, which is ≈ 0.528059 rad. The second check
        // shows sin takes it as an angle: sin 30° = 1/2.
        assertTrue(auto("DegreeMinuteSecond(30,15,20)").contains("= {30}^\\circ{15}^\\prime{20}^\\pprime$$= 0.528059"));
        assertEquals("= \\frac{1}{2}$$= 0.5", auto("sin(DegreeMinuteSecond(30,0,0))"));
    }

    @Test
    public void methodsFollowTheFormulaKind() {
        // Polynomials also get Expand and Factor, a non-polynomial in x loses them, and a second
        // letter (a*x) also loses Draw. Equations and inequalities map to Solve or SolveIneq, with
        // the 2 variants for systems whose lines are separated by a literal backslash-n.
        assertEquals(Arrays.asList("Integrate", "Diff", "Draw", "Expand", "Factor"), methods("x^3", false));
        assertEquals(Arrays.asList("Integrate", "Diff", "Draw"), methods("Sin(x)", false));
        assertEquals(Arrays.asList("Integrate", "Diff"), methods("a*x", false));
        assertEquals(Arrays.asList("Solve"), methods("x^2+2*x+1==0", false));
        assertEquals(Arrays.asList("Solve", "Draw"), methods("x^2+y^2==4", false));
        assertEquals(Arrays.asList("Solve2", "Draw"), methods("30*x+15*y==675\\n42*x+20*y==940", false));
        assertEquals(Arrays.asList("SolveIneq"), methods("x^2>1", false));
        assertEquals(Arrays.asList("SolveIneq", "SolveIneq2"), methods("x>1\\nx<3", false));
        assertEquals(Arrays.asList("DInte"), methods("NIntegrate(x,{x,0,1})", false));
        assertEquals(Arrays.asList("Raw"), methods("Limit(Sin(x)/x,x->0)", false));
        // A formula without variables gets Calc only when initCalc is true; with false it gets no
        // method at all.
        assertEquals(Arrays.asList("Calc"), methods("12", true));
        assertEquals(Arrays.asList(), methods("12", false));
        assertEquals(Arrays.asList("Calc"), methods("LCM(12,8)", true));
        assertEquals(Arrays.asList("Calc"), methods("5/12-1/8", true));
    }

    @Test
    public void eachMethodComputesItsResult() {
        // Each result is the method's own LaTeX, with no numeric part after it. For example,
        // Solve2 on 30x+15y=675 and 42x+20y=940 gives x=20, y=5, since 600+75=675 and 840+100=940.
        assertEquals("\\frac{{x}^{4}}{4} + C", result("x^3", IntegrateMethod.class));
        assertEquals("3 \\cdot {x}^{2}", result("x^3", DiffMethod.class));
        assertEquals("1 + {x}^{2} + {x}^{4} + {x}^{6}", result("(1+x^2)*(1+x^4)", ExpandMethod.class));
        assertEquals("\\left( -1 + x\\right)  \\cdot \\left( 1 + x\\right)  \\cdot \\left( 1 + {x}^{2}\\right)",
                result("x^4-1", FactorMethod.class));
        assertEquals("\\{\\{x= -1\\}\\}", result("x^2+2*x+1==0", SolveMethod.class));
        assertEquals("\\{\\{x= 20,y= 5\\}\\}", result("30*x+15*y==675\\n42*x+20*y==940", Solve2Method.class));
        // DInte gives the exact value ∫₀¹ x dx = 1/2 even though the formula is written with
        // NIntegrate.
        assertEquals("\\frac{1}{2}", result("NIntegrate(x,{x,0,1})", DInteMethod.class));
        assertEquals("1", result("Limit(Sin(x)/x,x->0)", RawMethod.class));
        assertEquals("\\frac{7}{24}", result("5/12-1/8", CalcMethod.class));

        // NumericMethod is never among the methods offered in these tests, so it is built
        // directly; √2 comes out rounded to ten decimals, 1.4142135624.
        sm.setFormula("Sqrt(2)", "");
        NumericMethod numeric = new NumericMethod();
        assertEquals("1.4142135624", numeric.formatOutput(sm.evaluateAndConvertLaTex(numeric.getSymjaFormula())));
    }

    @Test
    public void solveTipsFollowTheDegree() {
        sm.setFormula("x^2+2*x+1==0", "");
        SolveMethod solve = new SolveMethod();
        // The tip changes with the argument while the manager keeps x^2+2*x+1==0. So the equation
        // passed in decides: degree 2, 3 or 1 picks its tip, and a non-polynomial gives null.
        assertEquals(Integer.valueOf(R.string.tip_solveX2), solve.getExtraTip("x^2+2*x+1==0"));
        assertEquals(Integer.valueOf(R.string.tip_solveX3), solve.getExtraTip("x^3==1"));
        assertEquals(Integer.valueOf(R.string.tip_solveX1), solve.getExtraTip("2*x==1"));
        assertNull(solve.getExtraTip("Sin(x)==1"));
    }

    @Test
    public void inequalitiesAreSolvedOverTheReals() {
        // Solutions are real sets. x²>1 splits at ±1 into x<-1 or x>1, and x²+1<0 has none,
        // printed as 无解. (x-1)/(x+2)>=0 keeps x=1 but excludes x=-2, where the denominator is
        // zero.
        assertEquals("\\{x < -1,x > 1\\}", result("x^2>1", SolveIneqMethod.class));
        assertEquals("无解", result("x^2+1<0", SolveIneqMethod.class));
        assertEquals("\\{x\\leq -1,x\\geq 1\\}", result("x^2>=1", SolveIneqMethod.class));
        assertEquals("\\{x= 0\\}", result("x^2<=0", SolveIneqMethod.class));
        assertEquals("\\{x < -2,x\\geq 1\\}", result("(x-1)/(x+2)>=0", SolveIneqMethod.class));
        assertEquals("\\{-\\infty < x < \\infty\\}", result("x^2+1>0", SolveIneqMethod.class));
        // The product is 0 at the double root x=1 and non-negative for x>=3; between 1 and 3 the
        // factor x-3 makes it negative.
        assertEquals("\\{x= 1,x\\geq 3\\}", result("(x-1)^2*(x-3)>=0", SolveIneqMethod.class));
        // The system intersects x>1, x²>4 (so x>2) and x<3 into 2<x<3; x>3 together with x<1 is
        // empty.
        assertEquals("\\{2 < x < 3\\}", result("x>1\\nx^2>4\\nx<3", SolveIneq2Method.class));
        assertEquals("无解", result("x>3\\nx<1", SolveIneq2Method.class));
        // not a rational function: no result, so the page shows an error
        assertFalse(SymjaManager.isFinal(result("Sin(x)>1/2", SolveIneqMethod.class)));
    }

    @Test
    public void evaluateParsesOrReportsTheSyntaxError() {
        // evaluate accepts both parenthesis and bracket call syntax and returns the result as
        // text, or an error text containing "Syntax error".
        assertEquals("x^2/2", MathUtils.evaluate("Integrate(x,x)"));
        assertEquals("1", MathUtils.evaluate("Sin[Pi/2]"));
        assertTrue(MathUtils.evaluate("1+").contains("Syntax error"));
        // Bad input gives a text that isFinal rejects, which is how a page tells an error from a
        // result.
        assertFalse(SymjaManager.isFinal(sm.evaluateAndConvertLaTex("1+")));
        // parseRealFloat keeps the real part when the imaginary part is negligible (1.0E-12 here)
        // and throws NumberFormatException when it is not (1.5).
        assertEquals(Float.valueOf(2.5f), MathUtils.parseRealFloat("2.5"));
        assertEquals(Float.valueOf(2.0f), MathUtils.parseRealFloat("2.0+I*1.0E-12"));
        try {
            MathUtils.parseRealFloat("2.0+I*1.5");
            fail("imaginary part accepted");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void negativeRealPartWithATinyImaginaryPartIsReal() {
        // A negative real part must pass the same check: -5.0 is returned even with an imaginary
        // part of 1.0E-5.
        assertEquals(Float.valueOf(-5.0f), MathUtils.parseRealFloat("-5.0+I*1.0E-5"));
    }

    @Test
    public void finalResultsAndNumbersInTheFormula() {
        // isFinal rejects an error text, an unevaluated \text{...} function name, and a ** left in
        // the output.
        assertTrue(SymjaManager.isFinal("\\frac{1}{2}"));
        assertFalse(SymjaManager.isFinal("\nError: x"));
        assertFalse(SymjaManager.isFinal("\\text{solveinequality}(x)"));
        assertFalse(SymjaManager.isFinal("x**y"));
        // Asking for 2 numbers returns 8 and 12, the reverse of their order in the formula. Asking
        // for 3 when the formula holds 2 gives null, and so does the static form with count -1 on
        // "1.5+2".
        sm.setFormula("GCD(12,8)", "");
        assertEquals(Arrays.asList(8, 12), sm.getNumInLastExpr(2));
        assertNull(sm.getNumInLastExpr(3));
        assertNull(SymjaManager.getNumInLastExpr(-1, "1.5+2"));
    }

    @Test
    public void numbersArePlainDecimalsWithTheSetDigits() {
        // The extra argument sets the digits: 2/3 to 2 places gives 0.67. 2^70 ≈ 1.18×10^21 is
        // written out in full with no exponent, and only its leading eleven digits are kept.
        assertEquals("0.67", sm.evaluateAndConvertLaTex("N(2/3)", 2));
        assertEquals("1180591620700000000000", sm.evaluateAndConvertLaTex("N(2^70)"));
        // toFixPoint rounds the mantissa to 3 decimals, 1.2468 to 1.247; withoutScientificNotation
        // then moves the point five places, giving 0.00001247.
        assertEquals("0.00001247 \\cdot x", StringUtils.withoutScientificNotation(
                StringUtils.toFixPoint("1.2468*10^{-5} \\cdot x", 3)));
        assertEquals("25000000000", StringUtils.withoutScientificNotation("2.5E10"));
        // Symja's square-bracket calls become parentheses, while the LaTeX root index in \sqrt[3]
        // stays as it is.
        assertEquals("f(g(x))+\\sqrt[3]{8}", StringUtils.replaceFunctionBracket("f[g[x]]+\\sqrt[3]{8}"));
        String tails = "";
        // Trailing fractional zeros and a bare point go, -0.000 becomes 0, 1000 stays, the
        // mantissa of an exponent form is trimmed, and a comma is read as the decimal point (2,50
        // becomes 2.5).
        for (String n : new String[]{"2.500", "-0.000", "10.00", "1000", "1.200e+04", "2,50"}) {
            tails += StringUtils.replaceTailZeros(n, true) + " ";
        }
        assertEquals("2.5 0 10 1000 1.2e+04 2.5 ", tails);
    }
}
