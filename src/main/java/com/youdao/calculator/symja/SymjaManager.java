/*
 * Wraps a symbolic math engine as a singleton built once on a background AsyncTask; init queues
 * listeners while the build runs, and getInstance throws until it has finished. Callers store an
 * input with setFormula, then call getAutoResult for a LaTeX answer string whose sections are
 * joined by divider, or getMethods for the list of operations that fit the input. Both first run
 * parseMultilineFormula, which moves any earlier line into lastFormula and rewrites mFormula in
 * place, so later calls see the already trimmed formula. BaseMethod objects are cached by name in
 * mMethodMap.
 */
package com.youdao.calculator.symja;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.youdao.calculator.utils.Logcat;
import com.youdao.calculator.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixmerex.core.eval.EvalEngine;
import org.ixmerex.core.expression.F;
import org.ixmerex.core.interfaces.IExpr;
import org.ixmerex.core.interfaces.ISymbol;

public class SymjaManager {

    private static final String TAG = SymjaManager.class.getSimpleName();

    /**
     * getAutoResult places this marker between its sections, and a result made only of it means
     * the section before it is empty.
     */
    public final static String divider = "$$";
    /**
     * Decimal places for the seconds part of degree-minute-second output; 0 gives whole seconds.
     */
    private static final int degreePrecision = 0;

    private static final Object LOCK_OBJECT = new Object();

    private static SymjaManager mSymjaManager;
    private String mFormula = null;
    private String mLaTex;
    private String mLastRes;
    private EvalEngine mEvalEngine;

    private static String[] PRELOAD_RULES = new String[]{"Integrate(x,x)", "Diff(x,x)",
            "Expand((x-1)^2)", "Factor(x^2-1)", "Solve(x^2==1,x)", "Limit(Sin(x)/x, x->Infinity)",
            "Factorial(100)"};

    public enum STATE {
        UNINITIALIZED,
        INITIALIZING,
        INITIALIZED
    }

    ;
    /**
     * Volatile because the background thread writes INITIALIZED outside any lock, while
     * getInstance reads it under the class monitor rather than LOCK_OBJECT.
     */
    private static volatile STATE mInit = STATE.UNINITIALIZED;

    /**
     * Listeners that called init while the build was running; guarded by LOCK_OBJECT and emptied
     * once they have been told.
     */
    private static List<InitListener> mInitListeners = new ArrayList<InitListener>();

    /**
     * Only the call that finds UNINITIALIZED starts the build. Calls made during the build queue
     * their listener for onPostExecute, which runs on the main thread, and calls made afterwards
     * get onComplete at once on their own thread.
     */
    public static void init(@NonNull final InitListener initListener) {
        synchronized (LOCK_OBJECT) {
            switch (mInit) {
                case UNINITIALIZED:
                    mInit = STATE.INITIALIZING;
                    mInitListeners.add(initListener);
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // Built off the main thread; the state changes only after the
                            // constructor returns, so getInstance cannot hand out a null instance.
                            mSymjaManager = new SymjaManager();
                            mInit = STATE.INITIALIZED;
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            synchronized (LOCK_OBJECT) {
                                for (InitListener listener : mInitListeners) {
                                    listener.onComplete();
                                }
                                mInitListeners.clear();
                            }
                            preload();
                        }
                    }.execute();
                    break;
                case INITIALIZING:
                    mInitListeners.add(initListener);
                    break;
                case INITIALIZED:
                    initListener.onComplete();
                    break;
            }
        }
    }

    public static synchronized SymjaManager getInstance() {

        if (mInit != STATE.INITIALIZED)
            throw new IllegalStateException("必须先调用init静态方法进行初始化");
        return mSymjaManager;
    }

    /**
     * The symbol table is set up before the engine is created, and this runs only from the
     * background task in init.
     */
    private SymjaManager() {
        F.initSymbols(null, null, true);
        mEvalEngine = new EvalEngine(true);

    }

    private static void preload() {
    }

    /**
     * Rejects engine output that still looks unevaluated or failed: "Error" or "error" (the "rror"
     * must follow another character), "**", an unevaluated \int or \lim_, or any \text{ block.
     * Only the first "rror" is checked, so "\int x" gives false and "x^2" gives true.
     */
    public static boolean isFinal(String res) {
        Logcat.d(TAG, "judging whether " + res + " is a valid result..");
        int p = res.indexOf("rror");
        if (p > 0) {
            char tp = res.charAt(p - 1);
            if (tp == 'E' || tp == 'e') return false;
        }
        if (res.contains("**") || res.contains("\\int ") || res.contains("\\lim_")) return false;
        String keyPat = "\\text{";
        p = res.indexOf(keyPat);
        if (p >= 0) return false;
        return true;
    }

    /**
     * Clears lastFormula, since parseMultilineFormula fills it again from the new input.
     */
    public void setFormula(String mFormula, String mLaTex) {
        Logcat.d(TAG, mFormula + "  " + mLaTex);
        this.mFormula = mFormula;
        this.lastFormula = "";
        this.mLaTex = mLaTex;
    }

    /**
     * Resets the shared engine on every call, so each parse or evaluate starts without state left
     * by the previous one.
     */
    public EvalEngine getEvalEngine() {
        mEvalEngine.reset();
        return mEvalEngine;
    }

    public String getFormula() {
        return mFormula;
    }

    private String lastFormula = "";

    public String getLastFormula() {
        return lastFormula;
    }

    public String getFormulaLaTex() {
        return mLaTex;
    }

    public String evaluateSymja(String symjaFormula) {
        return StringUtils.replaceQuotes(MathUtils.evaluate(symjaFormula));
    }

    /**
     * Wraps the input in TexForm, rounds to precision digits, removes scientific notation, then
     * puts a backslash before each "infty". The log reports the time taken.
     */
    public String evaluateAndConvertLaTex(String symjaFormula, int precision) {
        long start = System.currentTimeMillis();

        String result = StringUtils.replaceQuotes(MathUtils.evaluate(String.format("TexForm(%s)", symjaFormula)));
        result = StringUtils.withoutScientificNotation(StringUtils.toFixPoint(result, precision));
        Logcat.d(TAG, "evaluateAndConvertLatex() in " + (System.currentTimeMillis() - start) + "ms: " + symjaFormula + "  result: " + result);

        return result.replace("infty","\\infty");
    }

    /**
     * Uses the precision currently set in SettingParams.
     */
    public String evaluateAndConvertLaTex(String symjaFormula) {
        return evaluateAndConvertLaTex(symjaFormula, SettingParams.getPrecision());
    }

    /**
     * Splits at the last newline marker: the text before it becomes lastFormula, minus one '*'
     * right before the marker, and the text after it becomes mFormula, minus one leading '*'.
     * Skipping p + 2 characters relies on the marker being two characters long. With no marker
     * nothing changes and false is returned.
     */
    private synchronized boolean parseMultilineFormula() {
        synchronized (LOCK_OBJECT) {
            boolean res = true;
            try {
                // getInstance throws before initialization, and the catch keeps this log line from
                // aborting the parse.
                Log.d("debug", "SymjaManager:208 formula = " + getInstance().getFormula());
            } catch (Throwable e) {
                e.printStackTrace();
            }
            int p = mFormula.lastIndexOf(SettingParams.getNewlineStr());
            if (p >= 0) {
                if ((p > 0) && (mFormula.charAt(p - 1) == '*'))
                    lastFormula = mFormula.substring(0, p - 1);
                else
                    lastFormula = mFormula.substring(0, p);
                mFormula = mFormula.substring(p + 2);
                try {
                    // An empty remainder makes charAt throw, which the empty catch absorbs,
                    // leaving mFormula empty.
                    if (mFormula.charAt(0) == '*') {
                        mFormula = mFormula.substring(1);
                    }
                } catch (Exception e) {
                }
            } else res = false;
            return res;
        }
    }

    /**
     * Returns "" whenever nothing should be shown, including on any caught exception. Otherwise
     * the string holds LaTeX sections joined by divider, built from the exact result, an optional
     * degree-minute-second form and the numeric value.
     */
    public String getAutoResult() {
        String ans = "";

        try {
            Log.d("debug", "SymjaManager:208 formula = " + getInstance().getFormula());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if (TextUtils.isEmpty(mFormula))
                return ans;
            parseMultilineFormula();
            if (mFormula.contains("**")) return ans;
            // Carries on only when "Degree" is absent, preceded by '*', or followed by 'M'. For
            // example "30*Degree" passes, while "30Degree" returns "".
            int p = mFormula.indexOf("Degree");
            if (!(((mFormula.length() > p + 6) && (mFormula.charAt(p + 6) == 'M'))
                    || ((p < 0) || (p > 0) && (mFormula.charAt(p - 1) == '*')))) {
                return ans;
            }
            IExpr e = getEvalEngine().parse(mFormula);
            if (e == null) return ans;
            // Any of these free letters means the input is not a closed expression, so no
            // automatic result is given.
            if (!((e.isFree(F.$s("x"))) && (e.isFree(F.$s("y"))) && (e.isFree(F.$s("z")))
                    && (e.isFree(F.$s("a"))) && (e.isFree(F.$s("b"))) && (e.isFree(F.$s("c")))
                    && (e.isFree(F.$s("h"))) && (e.isFree(F.$s("k"))) && (e.isFree(F.$s("p")))))
                return ans;
            // A plain non-fraction number, NIntegrate or Integrate_2 is answered with divider
            // alone and is never evaluated.
            if ((e.isNumber() && !e.isFraction())
                    || !e.isFree(F.NIntegrate) || !e.isFree(F.Integrate_2)) {
                ans = divider;
            } else {

                IExpr res = null;
                try {
                    res = getEvalEngine().evaluate(e);
                } catch (StackOverflowError seof) {
                    SettingParams.reduceNIntePoints();
                    seof.printStackTrace();
                    return "";
                } catch (Throwable te) {
                    te.printStackTrace();
                    return "";
                }
                if (invalid(res)) return ans;
                String tRes = "", t2Res = "";
                try {
                    // The numeric value in LaTeX; null marks failure, which the later isFinal and
                    // parse steps treat as no numeric result.
                    t2Res = evaluateAndConvertLaTex(String.format("N(%s)", mFormula));
                } catch (Throwable e1) {
                    e1.printStackTrace();
                    t2Res = null;
                }
                // If evaluation changed the expression, the exact form is shown only when it
                // passes isFinal, and otherwise the method gives up unless a numeric value exists.
                // An unchanged fraction is still shown in exact form.
                if (!res.toString().equals(mFormula)) {
                    String t3Res = evaluateAndConvertLaTex(mFormula);
                    if (isFinal(t3Res)) {
                        tRes += "= ";
                        tRes += t3Res;
                    } else if (TextUtils.isEmpty(t2Res)) {
                        return ans;
                    }
                } else if (res.isFraction()) {
                    String t3Res = evaluateAndConvertLaTex(mFormula);
                    tRes += "= ";
                    tRes += t3Res;
                }
                // Non-fraction numbers get degree-minute-second output only for inverse trig or a
                // DegreeMinuteSecond input without sin, cos or tan.
                if ((res.isNumber()) && !res.isFraction()) {
                    mLastRes = "";
                    if (mFormula.contains("arc")
                            || (mFormula.contains("DegreeMinuteSecond") && !mFormula.contains("sin") && !mFormula.contains("cos") && !mFormula.contains("tan"))) {
                        Double ang = null;
                        try {
                            ang = Double.parseDouble(t2Res);
                        } catch (Throwable te) {
                            ang = null;
                        }
                        if (ang == null) mLastRes = "";
                        else {
                            // t2Res is read as radians. For example 0.5235987755982988 becomes
                            // 30.0 degrees here.
                            ang = ang * (180 / Math.PI);
                            // Rounded to whole seconds first, so 59.5 seconds carry into the minutes.
                            ang = Math.round(ang * 3600) / 3600.0;
                            // Nudges the value away from zero so that a total that should land
                            // exactly on a whole degree or minute, but sits just below it in
                            // floating point, is not truncated one unit short. 30.0 becomes
                            // 30.00000001, which gives {30}^\circ{0}^\prime{0}^\pprime.
                            double delta = 0.00000001;
                            if (ang > 0) ang += delta;
                            else ang -= delta;
                            // The cast truncates toward zero, so -45.5 gives -45 degrees, and the
                            // minutes come from the absolute remainder, 30. Above -1 degree the
                            // sign is written before the 0.
                            int degree = (int) ang.doubleValue();
                            mLastRes = "= " + (degree == 0 && ang < -delta ? "-" : "") + "{" + degree + "}^\\circ";

                            ang = Math.abs(ang.doubleValue() - degree) * 60;
                            int min = (int) ang.doubleValue();
                            mLastRes += "{" + min + "}^\\prime";
                            ang = (ang - min) * 60;
                            String sec = String.format("%." + degreePrecision + "f", ang);
                            mLastRes += "{" + sec + "}^\\pprime";
                        }
                    }
                    // Gives the degree form (empty unless converted), then divider, then the exact
                    // form.
                    ans = mLastRes = mLastRes + divider + tRes;
                } else if (isEquality(e) || isInequality(e))
                    ans = mLastRes = tRes;
                else {
                    // A result still holding the unknown shows only the exact form, with no
                    // numeric section.
                    ISymbol unknown = F.$s(SettingParams.getUnKnown());
                    if ((!res.isFree(unknown)))
                        ans = mLastRes = tRes;
                    else {
                        // Same conversion as the number branch, but here the exact form comes
                        // first and the numeric value follows divider only when it passes isFinal.
                        String dms = "";
                        if (mFormula.contains("arc")
                                || (mFormula.contains("DegreeMinuteSecond") && !mFormula.contains("sin") && !mFormula.contains("cos") && !mFormula.contains("tan"))) {
                            dms = "";
                            Double ang = null;
                            try {
                                ang = Double.parseDouble(t2Res);
                            } catch (Throwable te) {
                                ang = null;
                            }
                            if (ang == null) dms = "";
                            else {
                                ang = ang * (180 / Math.PI);
                                ang = Math.round(ang * 3600) / 3600.0;
                                double delta = 0.00000001;
                                if (ang > 0) ang += delta;
                                else ang -= delta;
                                int degree = (int) ang.doubleValue();
                                dms = "= " + (degree == 0 && ang < -delta ? "-" : "") + "{" + degree + "}^\\circ";

                                ang = Math.abs(ang.doubleValue() - degree) * 60;
                                int min = (int) ang.doubleValue();
                                dms += "{" + min + "}^\\prime";
                                ang = (ang - min) * 60;
                                String sec = String.format("%." + degreePrecision + "f", ang);
                                dms += "{" + sec + "}^\\pprime";
                            }
                        }
                        ans = tRes + dms + divider;
                        if (t2Res != null && isFinal(t2Res)) ans += "= " + t2Res;
                        mLastRes = ans;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ans = "";
        }


        return ans;

    }

    public ArrayList<Integer> getNumInLastExpr(int shouldCnt) {
        return getNumInLastExpr(shouldCnt, mFormula);
    }

    /**
     * Collects each maximal run of digits as an int and sorts them ascending. For example
     * "GCD(12,8)" with shouldCnt 2 gives [8, 12]. Returns null on any '.', or when shouldCnt is
     * non-negative and the count differs; the loop stops early once an extra number starts. A
     * digit run beyond int range makes parseInt throw NumberFormatException.
     */
    public static ArrayList<Integer> getNumInLastExpr(int shouldCnt, String formula) {

        // a negative shouldCnt means any count of numbers is accepted
        ArrayList<Integer> res = new ArrayList<Integer>(Math.max(shouldCnt, 0));
        int cur = 0;
        int l = -1;
        boolean flag = false;
        char[] formulaCharArr = formula.toCharArray();
        int formLen = formulaCharArr.length;
        for (int i = 0; i < formLen; i++) {
            if (formulaCharArr[i] == '.') return null;
            if ((formulaCharArr[i] <= '9') && (formulaCharArr[i] >= '0')) {
                if (!flag) {
                    if (shouldCnt >= 0 && cur >= shouldCnt) return null;
                    l = i;
                    flag = true;
                }
            } else {
                if (flag) {
                    flag = false;
                    String s = formula.substring(l, i);
                    res.add(Integer.parseInt(s));
                    cur++;
                }
            }
        }
        // Handles a number that ends the string, which the loop never closes.
        if (flag) {
            String s = formula.substring(l);
            res.add(Integer.parseInt(s));
            cur++;
        }
        if (shouldCnt >= 0 && cur != shouldCnt) res = null;
        else Collections.sort(res);

        return res;
    }

    /**
     * True for a missing result or any infinite or indeterminate value.
     */
    private boolean invalid(IExpr t) {
        return t == null || t.isInfinity() || t.isDirectedInfinity()
                || t.isNegativeInfinity() || t.isIndeterminate();
    }

    /**
     * One instance per name, so repeated getMethods calls return the same objects.
     */
    private Map<String, BaseMethod> mMethodMap = new HashMap<>();

    private BaseMethod getMethod(String name, Class<? extends BaseMethod> c) {
        BaseMethod method = mMethodMap.get(name);

        if (method == null) {
            try {
                method = c.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMethodMap.put(name, method);
        }
        return method;
    }

    /**
     * Chooses operations by checking the parsed last line in order: Limit, then NIntegrate, then
     * numbers and LCM/GCD (Calc only when initCalc), then expressions free of x, y and z. After
     * that it checks inequalities, single equations and expressions in the unknown. A caught
     * exception returns whatever was added so far.
     */
    public List<BaseMethod> getMethods(boolean initCalc) {
        Log.d("getMethods", "init needCalc = " + initCalc);
        List<BaseMethod> list = new ArrayList<>();

        try {
            if (TextUtils.isEmpty(mFormula))
                return list;
            parseMultilineFormula();
            IExpr e = getEvalEngine().parse(mFormula);
            if (!e.isFree(F.Limit)) {
                list.add(getMethod("Numeric", RawMethod.class));
            } else {
                if (!e.isFree(F.NIntegrate)) {
                    list.add(getMethod("DInte", DInteMethod.class));
                } else if (e.isNumber()
                        || !(e.isFree(F.LCM)) || !(e.isFree(F.GCD))) {
                    if (initCalc)
                        list.add(getMethod("Calc", CalcMethod.class));
                } else if (!invalid(e)) {
                    ISymbol unknown = F.$s(SettingParams.getUnKnown());
                    if ((e.isFree(F.$s("x"))) && (e.isFree(F.$s("y"))) && (e.isFree(F.$s("z")))) {
                        if (initCalc)
                            list.add(getMethod("Calc", CalcMethod.class));
                    } else if (isInequality(e)) {
                        list.add(getMethod("SolveIneq", SolveIneqMethod.class));
                        if (!lastFormula.isEmpty())
                            list.add(getMethod("SolveIneq2", SolveIneq2Method.class));
                    } else if (isEquality(e)) {
                        // Equal first and last positions mean exactly one "==". Solve2 is offered
                        // when an earlier line exists, and Solve only when the unknown appears.
                        if (mFormula.indexOf("==") == mFormula.lastIndexOf("==")) {
                            if (!lastFormula.isEmpty())
                                list.add(getMethod("Solve2", Solve2Method.class));
                            else if (!e.isFree(unknown)) {
                                list.add(getMethod("Solve", SolveMethod.class));
                            }
                            try {
                                // Draw needs both x and y, with none of the other listed letters.
                                if (!e.isFree(F.$s("x")) && !e.isFree(F.$s("y")) && e.isFree(F.$s("z"))
                                        && e.isFree(F.$s("a")) && e.isFree(F.$s("b"))
                                        && e.isFree(F.$s("c")) && e.isFree(F.$s("h"))
                                        && e.isFree(F.$s("k")) && e.isFree(F.$s("p"))) {
                                    list.add(getMethod("Draw", DrawMethod.class));
                                }
                            } catch (Throwable ee) {
                                ee.printStackTrace();
                            }
                        }
                    } else if (!e.isFree(unknown)) {

                        // Integrate and Diff are always offered here. Expand and Factor are
                        // offered only for polynomials in the unknown of degree two or more; for
                        // example x^2-1 qualifies and 2x+1 does not.
                        list.add(getMethod("Integrate", IntegrateMethod.class));
                        list.add(getMethod("Diff", DiffMethod.class));
                        if (e.isFree(F.$s("z")) && e.isFree(F.$s("a")) && e.isFree(F.$s("b"))
                                && e.isFree(F.$s("c")) && e.isFree(F.$s("h")) && e.isFree(F.$s("k"))
                                && e.isFree(F.$s("p"))) {
                            list.add(getMethod("Draw", DrawMethod.class));
                        }

                        if (e.isPolynomial(unknown)
                                && !e.isPolynomialOfMaxDegree(unknown, 1L)) {
                            list.add(getMethod("Expand", ExpandMethod.class));
                            list.add(getMethod("Factor", FactorMethod.class));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    private boolean isEquality(IExpr e) {
        // Matches Equal anywhere in the expression tree, not only at the top.
        return (e != null) && !e.isFree(F.Equal);
    }

    private boolean isInequality(IExpr e) {
        return (e != null) && (!e.isFree(F.Less) || !e.isFree(F.Greater)
                || !e.isFree(F.GreaterEqual) || !e.isFree(F.LessEqual));
    }



    /**
     * Called once initialization is done, on the main thread if it was queued, or on the caller's
     * thread if already initialized.
     */
    public interface InitListener {
        void onComplete();
    }
}
