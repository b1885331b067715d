/*
 * Checks CalculatorSymja the way the editor page calls it: setFormula takes the engine input and
 * the LaTeX, then getResult, getMethods and doOpByMethod act on the last formula set. The listener
 * counts only onSetFormula calls. getResult returns an exact part and a decimal part joined by $$.
 * It returns "$$" when there is nothing to add and "" when the input is invalid. getMethods
 * returns one of Method's fixed arrays, chosen by the kind of formula.
 */
package com.youdao.calculator.symja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The page bridge as the page's JavaScript drives it: setFormula, then getResult, getMethods and
 * doOpByMethod.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorSymjaTest {
    private CalculatorSymja bridge;
    private int formulasSet;

    @Before
    public void setUp() throws Exception {
        // Blocks until the shared engine is ready, so that setFormula has something to evaluate.
        SymjaManagerTest.awaitEngine();
        bridge = new CalculatorSymja();
        bridge.setInteractionListener(new CalculatorSymja.InteractionListener() {
            public void onEdit() {
            }

            public void copyToClipboard(String latex) {
            }

            public void onResize(int height) {
            }

            public void onSetFormula() {
                formulasSet++;
            }

            public void onSetResult(String numericLatex) {
            }
        });
    }

    @Test
    public void resultsAndMethodsOfTheFormula() {
        bridge.setFormula("5/12-1/8", "\\frac{5}{12}-\\frac{1}{8}");
        assertEquals(1, formulasSet);
        // 5/12-1/8 = 10/24-3/24 = 7/24, given exactly, then after $$ as 0.2916666667.
        assertEquals("= \\frac{7}{24}$$= 0.2916666667", bridge.getResult());
        assertArrayEquals(Method.emptyMethods, bridge.getMethods());

        bridge.setFormula("x^2+1", "x^2+1");
        // A formula with a free variable has no value, so both parts are empty and only the
        // separator is left.
        assertEquals("$$", bridge.getResult());
        assertArrayEquals(Method.polynomialMethods, bridge.getMethods());
        assertEquals("1 + {x}^{2}", bridge.doOpByMethod(Method.Decompose));
        assertEquals("x + \\frac{{x}^{3}}{3}", bridge.doOpByMethod(Method.Integrate));
        assertEquals("2 \\cdot x", bridge.doOpByMethod(Method.Derivative));

        bridge.setFormula("2*x+1", "2x+1");
        assertArrayEquals(Method.functionMethods, bridge.getMethods());

        bridge.setFormula("x^2+2*x+1==0", "x^2+2x+1=0");
        assertTrue(bridge.getResult().startsWith("\\implies "));
        assertArrayEquals(Method.solveMethods, bridge.getMethods());
        assertEquals("\\{\\{x\\to -1\\}\\}", bridge.doOpByMethod(Method.Solve));

        bridge.setFormula("NIntegrate(x,{x,0,1})", "\\int_{0}^{1}{x}d{x}");
        assertEquals("$$", bridge.getResult());
        assertArrayEquals(Method.nintegrateMethods, bridge.getMethods());
        assertEquals("0.5", bridge.doOpByMethod(Method.Numeric));
    }

    @Test
    public void invalidFormulasGiveNothing() {
        bridge.setFormula("1/0", "\\frac{1}{0}");
        // Division by zero yields the empty string, unlike the "$$" of a valid formula with no
        // value.
        assertEquals("", bridge.getResult());
        assertArrayEquals(Method.emptyMethods, bridge.getMethods());

        bridge.setFormula("x>1", "x>1");
        assertArrayEquals(Method.emptyMethods, bridge.getMethods());

        bridge.setFormula("1+", "1+");
        assertEquals("", bridge.getResult());
        assertArrayEquals(Method.emptyMethods, bridge.getMethods());

        bridge.setFormula("3.5", "3.5");
        // A plain number is already its own result, so nothing is added.
        assertEquals("$$", bridge.getResult());
    }
}
