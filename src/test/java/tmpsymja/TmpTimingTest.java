package tmpsymja;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class TmpTimingTest {
    @Test
    public void t() throws Exception {
        long t = System.currentTimeMillis();
        Class.forName("org.matheclipse.core.expression.F").getMethod("initSymbols").invoke(null);
        System.out.println("TIMING symja F " + (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();
        org.ixmerex.core.expression.F.initSymbols(null, null, true);
        System.out.println("TIMING stub F " + (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();
        new org.ixmerex.core.eval.ExprEvaluator(false, 100).evaluate("integrate(x+x^2, x)");
        System.out.println("TIMING integrate " + (System.currentTimeMillis() - t));
    }
}
