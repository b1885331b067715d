// Stands in for the unavailable org.ixmerex library: symbols and constructors handed on to Symja 3.0.0.
package org.ixmerex.core.expression;

import org.ixmerex.core.interfaces.IAST;
import org.ixmerex.core.interfaces.IExpr;
import org.ixmerex.core.interfaces.ISymbol;
import org.matheclipse.core.eval.EvalEngine;
import org.matheclipse.core.expression.Context;
import org.matheclipse.core.expression.ContextPath;
import org.matheclipse.core.expression.S;

/**
 * All engines share the context of one home engine, so that x parsed anywhere is the same symbol
 * as F.x and F.$s("x"). The functions the app calls by name that 3.0.0 lacks are defined here
 * once, as Symja rules.
 */
public class F {
    private static final ContextPath SHARED;
    private static final Context SHARED_GLOBAL;

    private static final String RULES = "ineqcrit(g_, v_) := Module({nd = {Numerator(Together(g)), Denominator(Together(g))}, s},"
            + " If(!PolynomialQ(nd[[1]], v) || !PolynomialQ(nd[[2]], v), Return($Failed));"
            + " s = Map(If(FreeQ(#, v), {}, Solve(# == 0, v, Reals))&, nd);"
            + " If(!FreeQ(s, Solve), Return($Failed));"
            + " Map((v /. #)&, Flatten(s, 1)));"
            + "ineqholds(l_, v_, t_) := TrueQ(And @@ Map(Apply(Head(#), {Chop(N(ReplaceAll(#[[1]] - #[[2]], v -> t))), 0})&, l));"
            + "ineqsolve(l0_List, v_Symbol) := Module({l = Select(l0, (# =!= True)&), c, p, n, q, k, a, b, lo, hi, res = {}},"
            + " If(MemberQ(l, False), Return({}));"
            + " If(l === {}, Return({-Infinity < v < Infinity}));"
            + " If(!MatchQ(l, {(_Less|_Greater|_LessEqual|_GreaterEqual|_Equal)..}) || !AllTrue(l, Length(#) == 2 &), Return($Failed));"
            + " c = Map(ineqcrit(#[[1]] - #[[2]], v)&, l);"
            + " If(!FreeQ(c, $Failed), Return($Failed));"
            + " p = Sort(Union(Flatten(c)), N(#1) < N(#2)&);"
            + " If(!FreeQ(p, v) || !AllTrue(p, NumericQ), Return($Failed));"
            + " n = Length(p);"
            + " q = Table(If(EvenQ(k), ineqholds(l, v, Which(n == 0, 0, k == 0, p[[1]] - 1, k == 2*n, p[[n]] + 1, True, (p[[k/2]] + p[[k/2 + 1]])/2)),"
            + " ineqholds(l, v, p[[(k + 1)/2]])), {k, 0, 2*n});"
            + " k = 0;"
            + " While(k <= 2*n,"
            + " If(q[[k + 1]],"
            + " a = k; While(k < 2*n && q[[k + 2]], k++); b = k;"
            + " lo = Which(a == 0, -Infinity, EvenQ(a), p[[a/2]], True, p[[(a + 1)/2]]);"
            + " hi = Which(b == 2*n, Infinity, EvenQ(b), p[[b/2 + 1]], True, p[[(b + 1)/2]]);"
            + " AppendTo(res, Which(a == b && OddQ(a), v -> lo,"
            + " a == 0 && b == 2*n, -Infinity < v < Infinity,"
            + " a == 0, If(EvenQ(b), v < hi, v <= hi),"
            + " b == 2*n, If(EvenQ(a), v > lo, v >= lo),"
            + " True, Inequality(lo, If(EvenQ(a), Less, LessEqual), v, If(EvenQ(b), Less, LessEqual), hi))));"
            + " k++);"
            + " res);"
            + "SolveInequality(e_, v_Symbol) := Module({r = ineqsolve({e}, v)}, r /; r =!= $Failed);"
            + "SolveSystemInequality(l_List, {v_Symbol}) := Module({r = ineqsolve(l, v)}, r /; r =!= $Failed);"
            + "DegreeMinuteSecond(d_, m_:0, s_:0) := If(d < 0, d - m/60 - s/3600, d + m/60 + s/3600)*Degree;"
            + "DIntegrate(f_, {v_Symbol, a_, b_}) := Module({r = TimeConstrained(Integrate(f, {v, a, b}), 5, $Aborted)},"
            + " If(FreeQ(r, Integrate) && r =!= $Aborted && (TrueQ(Im(N(r)) == 0) || MatchQ(r, Infinity|-Infinity))"
            + " && !StringContainsQ(TeXForm(r), \"text\"), r, NIntegrate(f, {v, a, b})));"
            + "SolveMix({e_, c_}, v_Symbol) := Select(Flatten(Solve(e, v, Reals)), TrueQ(ReplaceAll(c, #))&)";

    public static final ISymbol x, y, p, SolveMix, Integrate_2;

    static {
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        System.setProperty("log4j2.simplelogLevel", "OFF");
        org.matheclipse.core.expression.F.initSymbols();
        EvalEngine home = new EvalEngine(true);
        EvalEngine.set(home);
        SHARED = home.getContextPath();
        SHARED_GLOBAL = SHARED.getGlobalContext();
        x = $s("x");
        y = $s("y");
        p = $s("p");
        // the parser lowercases names of more than one letter
        SolveMix = $s("solvemix");
        // "Integrate_2" can't be parsed as a name, so no formula ever contains this symbol
        Integrate_2 = $s("integrate_2");
        home.evaluate(home.parse(RULES));
    }

    public static final IExpr C0 = IExpr.wrap(org.matheclipse.core.expression.F.C0);
    public static final IExpr C1 = IExpr.wrap(org.matheclipse.core.expression.F.C1);
    public static final IExpr C2 = IExpr.wrap(org.matheclipse.core.expression.F.C2);
    public static final IExpr C4 = IExpr.wrap(org.matheclipse.core.expression.F.C4);
    public static final IExpr CInfinity = IExpr.wrap(org.matheclipse.core.expression.F.CInfinity);
    public static final IExpr CNInfinity = IExpr.wrap(org.matheclipse.core.expression.F.CNInfinity);
    public static final IExpr Slot1 = IExpr.wrap(org.matheclipse.core.expression.F.Slot1);
    public static final ISymbol Equal = sym(S.Equal), Less = sym(S.Less), LessEqual = sym(S.LessEqual),
            Greater = sym(S.Greater), GreaterEqual = sym(S.GreaterEqual), NIntegrate = sym(S.NIntegrate),
            Limit = sym(S.Limit), LCM = sym(S.LCM), GCD = sym(S.GCD), D = sym(S.D);

    private static ISymbol sym(org.matheclipse.core.interfaces.IExpr s) {
        return (ISymbol) IExpr.wrap(s);
    }

    /** Gives a 3.0.0 engine the shared symbol context. */
    public static EvalEngine share(EvalEngine engine) {
        if (engine.getContextPath().getGlobalContext() != SHARED_GLOBAL) {
            engine.setContextPath(SHARED.copy());
        }
        return engine;
    }

    /** The current thread's 3.0.0 engine, on the shared context. */
    public static EvalEngine engine() {
        return share(EvalEngine.get());
    }

    private static org.matheclipse.core.interfaces.IExpr u(IExpr e) {
        return IExpr.unwrap(e);
    }

    private static IAST ast(org.matheclipse.core.interfaces.IExpr m) {
        return (IAST) IExpr.wrap(m);
    }

    public static void initSymbols(String fileName, Object symbolObserver, boolean noPackageLoading) {
        org.matheclipse.core.expression.F.initSymbols();
    }

    public static ISymbol $s(String name) {
        synchronized (F.class) {
            return (ISymbol) IExpr.wrap(org.matheclipse.core.expression.F.symbol(name, engine()));
        }
    }

    public static IExpr num(String s) { return IExpr.wrap(org.matheclipse.core.expression.F.num(s)); }
    public static IExpr num(double d) { return IExpr.wrap(org.matheclipse.core.expression.F.num(d)); }

    /** A new empty list that add() can fill. */
    public static IAST List() { return ast(org.matheclipse.core.expression.F.ListAlloc()); }

    public static IAST List(IExpr... a) {
        org.matheclipse.core.interfaces.IASTAppendable l = org.matheclipse.core.expression.F.ListAlloc(a.length);
        for (IExpr e : a) l.append(u(e));
        return ast(l);
    }

    public static IAST binaryAST2(IExpr head, IExpr a, IExpr b) {
        return ast(org.matheclipse.core.expression.F.binaryAST2(u(head), u(a), u(b)));
    }

    public static IAST Equal(IExpr a, IExpr b) { return ast(org.matheclipse.core.expression.F.Equal(u(a), u(b))); }
    public static IAST Less(IExpr a, IExpr b) { return ast(org.matheclipse.core.expression.F.Less(u(a), u(b))); }
    public static IAST LessEqual(IExpr a, IExpr b) { return ast(org.matheclipse.core.expression.F.LessEqual(u(a), u(b))); }
    public static IAST Greater(IExpr a, IExpr b) { return ast(org.matheclipse.core.expression.F.Greater(u(a), u(b))); }
    public static IAST GreaterEqual(IExpr a, IExpr b) { return ast(org.matheclipse.core.expression.F.GreaterEqual(u(a), u(b))); }
    public static IAST Rule(IExpr a, IExpr b) { return ast(org.matheclipse.core.expression.F.Rule(u(a), u(b))); }
    public static IAST Plus(IExpr a, IExpr b) { return ast(org.matheclipse.core.expression.F.Plus(u(a), u(b))); }
    public static IAST Plus(IExpr a, IExpr b, IExpr c) { return ast(org.matheclipse.core.expression.F.Plus(u(a), u(b), u(c))); }
    public static IAST Times(IExpr a, IExpr b) { return ast(org.matheclipse.core.expression.F.Times(u(a), u(b))); }
    public static IAST Times(IExpr a, IExpr b, IExpr c) { return ast(org.matheclipse.core.expression.F.Times(u(a), u(b), u(c))); }
    public static IAST Power(IExpr a, IExpr b) { return ast(org.matheclipse.core.expression.F.Power(u(a), u(b))); }
    public static IAST Subtract(IExpr a, IExpr b) { return ast(org.matheclipse.core.expression.F.Subtract(u(a), u(b))); }
    public static IAST Sqrt(IExpr a) { return ast(org.matheclipse.core.expression.F.Sqrt(u(a))); }
    public static IExpr Negate(IExpr a) { return IExpr.wrap(org.matheclipse.core.expression.F.Negate(u(a))); }

    /** a*b^-1, left unevaluated. */
    public static IAST Divide(IExpr a, IExpr b) {
        return ast(org.matheclipse.core.expression.F.Times(u(a),
                org.matheclipse.core.expression.F.Power(u(b), org.matheclipse.core.expression.F.CN1)));
    }

    public static IAST D(IExpr f, IExpr v) { return ast(org.matheclipse.core.expression.F.D(u(f), u(v))); }
    public static IAST Solve(IExpr a, IExpr b) { return ast(org.matheclipse.core.expression.F.Solve(u(a), u(b))); }
    public static IAST SolveMix(IExpr a, IExpr b) { return binaryAST2(SolveMix, a, b); }

    public static IExpr eval(IExpr a) { return IExpr.wrap(engine().evaluate(u(a))); }
    public static IExpr evaln(IExpr a) { engine(); return IExpr.wrap(org.matheclipse.core.expression.F.evaln(u(a))); }
    public static boolean evalTrue(IExpr a) { engine(); return org.matheclipse.core.expression.F.evalTrue(u(a)); }
    public static IExpr evalExpandAll(IExpr a) { return IExpr.wrap(org.matheclipse.core.expression.F.evalExpandAll(u(a), engine())); }
}
