/*
 * Checks three engine helpers that the graph page and the app rely on. PlotUtils.getExtraInfo
 * classifies a parsed equation as circle, ellipse, hyperbola, parabola or other and adds its
 * points and lines. The SegmentFunction classes work on a piecewise function held as an ordered
 * map from condition to expression, giving its domain, its range, its solutions for a value and
 * its value at a point. The warm-up test reads the same class list that MainActivity preloads and
 * then checks that integration works. setUp waits for the shared engine and uses its EvalEngine
 * for parsing.
 */
package com.youdao.calculator.symja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.ixmerex.core.eval.EvalEngine;
import org.ixmerex.core.eval.ExprEvaluator;
import org.ixmerex.core.eval.exception.DomainException;
import org.ixmerex.core.eval.util.PlotUtils;
import org.ixmerex.core.eval.util.segmentfunction.SegmentFunctionDomain;
import org.ixmerex.core.eval.util.segmentfunction.SegmentFunctionEvaluate;
import org.ixmerex.core.eval.util.segmentfunction.SegmentFunctionSolve;
import org.ixmerex.core.eval.util.segmentfunction.SegmentFunctionValueDomain;
import org.ixmerex.core.interfaces.IAST;
import org.ixmerex.core.interfaces.IExpr;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The curve details of the graph page, the piecewise-function helpers, and the warm-up that
 * MainActivity runs.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineUtilTest {
    private EvalEngine engine;

    @Before
    public void setUp() throws Exception {
        SymjaManagerTest.awaitEngine();
        engine = SymjaManager.getInstance().getEvalEngine();
    }

    private Map<String, Object> curve(String equation) {
        // getExtraInfo takes the equation as an IAST, so the parsed expression is cast; a
        // non-compound parse would fail here.
        return PlotUtils.getExtraInfo((IAST) engine.parse(equation));
    }

    private static String str(Object o) {
        return String.valueOf(o);
    }

    /** Pieces from condition, function, condition, function, ... in that order. */
    private Map<IExpr, IExpr> pieces(String... conditionsAndFunctions) {
        // A LinkedHashMap keeps the pieces in the order given, which the domain tests depend on.
        Map<IExpr, IExpr> f = new LinkedHashMap<>();
        // Arguments are taken in pairs; an odd count throws ArrayIndexOutOfBoundsException on the
        // last condition.
        for (int i = 0; i < conditionsAndFunctions.length; i += 2) {
            f.put(engine.parse(conditionsAndFunctions[i]), engine.parse(conditionsAndFunctions[i + 1]));
        }
        return f;
    }

    @Test
    public void conicSectionsGetTheirPoints() {
        Map<String, Object> circle = curve("x^2-2*x+y^2==3");
        assertEquals(PlotUtils.PolynomialType.CIRCLE, circle.get(PlotUtils.TYPE));
        // x^2-2x+y^2=3 becomes (x-1)^2+y^2=4, so the centre is (1, 0).
        assertEquals("{1.0,0.0}", str(circle.get(PlotUtils.CENTER_POINT)));

        Map<String, Object> ellipse = curve("x^2+4*y^2==4");
        assertEquals(PlotUtils.PolynomialType.ELLIPSE, ellipse.get(PlotUtils.TYPE));
        assertEquals("{0.0,0.0}", str(ellipse.get(PlotUtils.CENTER_POINT)));
        // x^2/4+y^2=1 has a=2 and b=1, so c=√(4-1)≈1.732 and the foci are (±1.732, 0).
        assertEquals("{1.7320508075688772,0.0,-1.7320508075688772,0.0}", str(ellipse.get(PlotUtils.FOCUS_POINT)));

        Map<String, Object> hyperbola = curve("x^2-y^2==1");
        assertEquals(PlotUtils.PolynomialType.HYPERBOLA, hyperbola.get(PlotUtils.TYPE));
        assertEquals("{y==x,y==-x}", str(hyperbola.get(PlotUtils.ASYMPTOTICLINE)));
        // x^2-y^2=1 has a=b=1, so the asymptotes are y=±x and c=√2≈1.414.
        assertEquals("{1.4142135623730951,0.0,-1.4142135623730951,0.0}", str(hyperbola.get(PlotUtils.FOCUS_POINT)));

        Map<String, Object> parabola = curve("y==x^2");
        assertEquals(PlotUtils.PolynomialType.PARABOLA, parabola.get(PlotUtils.TYPE));
        // y=x^2 is x^2=4·(1/4)·y, so the focus is (0, 0.25), the directrix y=-0.25 and the vertex,
        // here the minimum, (0, 0).
        assertEquals("{0.0,0.25}", str(parabola.get(PlotUtils.FOCUS_POINT)));
        assertEquals("{y==-0.25}", str(parabola.get(PlotUtils.NEATLINE)));
        assertEquals("{0.0,0.0}", str(parabola.get(PlotUtils.MINPOINT)));

        // A linear equation is none of the conics.
        assertEquals(PlotUtils.PolynomialType.OTHER, curve("x+y==1").get(PlotUtils.TYPE));
    }

    @Test
    public void ellipseWithTheSquaresOnTheRightGetsRealFoci() {
        // With the sides swapped the same ellipse must give the same real foci.
        Map<String, Object> ellipse = curve("4==x^2+4*y^2");
        assertEquals(PlotUtils.PolynomialType.ELLIPSE, ellipse.get(PlotUtils.TYPE));
        assertEquals("{1.7320508075688772,0.0,-1.7320508075688772,0.0}", str(ellipse.get(PlotUtils.FOCUS_POINT)));
    }

    @Test
    public void piecewiseFunctionDomainRangeSolveAndValue() {
        Map<IExpr, IExpr> f = new LinkedHashMap<>();
        f.put(engine.parse("x<0"), engine.parse("x^2"));
        f.put(engine.parse("x>=0"), engine.parse("x"));
        assertEquals("{x(x>-Infinity,x<Infinity)}", str(SegmentFunctionDomain.getDomain(f)));
        // x^2=4 on x<0 gives -2, and x=4 on x≥0 gives 4.
        assertEquals("{{x->-2},{x->4}}", str(SegmentFunctionSolve.solve(f, engine.parse("4"))));
        // -3 falls in x<0, so the value is (-3)^2=9; 2 falls in x≥0 and gives 2.
        assertEquals("9", str(SegmentFunctionEvaluate.eval(f, engine.parse("-3"))));
        assertEquals("2", str(SegmentFunctionEvaluate.eval(f, engine.parse("2"))));

        Map<IExpr, IExpr> g = new LinkedHashMap<>();
        g.put(engine.parse("x(x>=0,x<2)"), engine.parse("x^2"));
        g.put(engine.parse("x(x>=2,x<=5)"), engine.parse("10-x"));
        g.put(engine.parse("x==7"), engine.parse("1"));
        // [0,2) and [2,5] join into [0,5]; the single point 7 stays a separate piece.
        assertEquals("{x(x>=0,x<=5),x==7}", str(SegmentFunctionDomain.getDomain(g)));
        // x^2 on [0,2) gives [0,4) and 10-x on [2,5] gives [5,8]; the value 1 at x=7 already lies
        // inside [0,4).
        assertEquals("{y(y>=0,y<4),y(y>=5,y<=8)}", str(SegmentFunctionValueDomain.getValueDomain(g)));
        // x^2=1 gives x=1 inside [0,2), and -1 falls outside it; 10-x=1 needs x=9, outside [2,5];
        // the point piece adds x=7.
        assertEquals("{x->1,x->7}", str(SegmentFunctionSolve.solve(g, engine.parse("1"))));
        assertEquals("8", str(SegmentFunctionEvaluate.eval(g, engine.parse("2"))));
        // 6 lies in no piece, so eval returns null rather than a value.
        assertNull(SegmentFunctionEvaluate.eval(g, engine.parse("6")));
    }

    @Test
    public void aPointBeforeAGreaterRayClosesItsEnd() {
        // The point 1 joined to the ray x>1 closes the ray's end, giving x≥1.
        assertEquals("{x(x>=1,x<Infinity)}", str(SegmentFunctionDomain.getDomain(pieces("x==1", "1", "x>1", "x"))));
    }

    @Test
    public void aLongerLessRayWidensTheDomain() {
        // x<1 lies inside x<3, so the domain is the wider ray.
        assertEquals("{x(x>-Infinity,x<3)}", str(SegmentFunctionDomain.getDomain(pieces("x<1", "x", "x<3", "x^2"))));
    }

    @Test(expected = DomainException.class)
    public void edgeValuesThatCannotBeComparedRejectThePiece() {
        // At the edge 0 of x<0, 1/x has no value to compare, so the piece is refused with
        // DomainException.
        SegmentFunctionValueDomain.getValueDomain(pieces("x<0", "1/x"));
    }

    @Test
    public void warmUpLoadsTheListedClassesAndIntegrates() throws Exception {
        // as MainActivity.startSymjaWarmup reads assets/preload_classes.txt
        BufferedReader in = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open("preload_classes.txt")));
        ClassLoader cl = getClass().getClassLoader();
        int loaded = 0;
        String s;
        while ((s = in.readLine()) != null) {
            s = s.trim();
            // Blank lines and lines starting with # are skipped; entries use slashes, which become
            // dots to form class names.
            if (!s.equals("") && !s.startsWith("#")) {
                Class<?> c = cl.loadClass(s.replace('/', '.'));
                if (s.contains("IntRules")) {
                    // For IntRules classes the public RULES field is looked up; getField throws
                    // NoSuchFieldException if it is missing, which fails the test.
                    c.getField("RULES");
                }
                loaded++;
            }
        }
        in.close();
        // The list must name more than 300 loadable classes.
        assertTrue(loaded > 300);
        // The integral of x+x^2 is x^2/2+x^3/3; a fresh ExprEvaluator has to produce it after the
        // preload.
        assertEquals("x^2/2+x^3/3", str(new ExprEvaluator(false, 100).evaluate("integrate(x+x^2, x)")));
    }
}
