// Stand-in for the app's remote services: the update check (/update.html), the history and game-history log
// (/api/symja/log), the stats log (/log), the solution process (/api/symja/process), the share link (/api/share)
// and the feedback service (/feedback). One local HTTP server, bound to 127.0.0.1; the app reaches it when the
// system property calc.server.base (see HttpUtils) holds its base address.
package com.youdao.calculator.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.youdao.calculator.BuildConfig;

import org.matheclipse.core.eval.ExprEvaluator;
import org.matheclipse.core.eval.TeXUtilities;
import org.matheclipse.core.interfaces.IAST;
import org.matheclipse.core.interfaces.IExpr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Usage: {@code java -cp <classes and dependencies> com.youdao.calculator.server.StandInServer PORT [VERSION_CODE]}.
 * /update.html offers VERSION_CODE (default: the property calc.server.versionCode, else the app's own code,
 * i.e. no update). Requests run one at a time on the server thread.
 */
public class StandInServer {
    public static final String PROP_VERSION_CODE = "calc.server.versionCode";

    private HttpServer mServer;
    private volatile int mVersionCode;
    private volatile boolean mRefuseLogs;
    private volatile int mLogRequests;

    private final List<JsonObject> mHistory = new ArrayList<JsonObject>();
    private final List<Map<String, String>> mEvents = new ArrayList<Map<String, String>>();
    private final List<String> mShares = new ArrayList<String>();
    private final Map<String, JsonArray> mFeedback = new HashMap<String, JsonArray>();
    private ExprEvaluator mEvaluator;
    private volatile boolean mVerbose;

    public StandInServer(int versionCode) {
        mVersionCode = versionCode;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        int code = args.length > 1 ? Integer.parseInt(args[1])
                : Integer.getInteger(PROP_VERSION_CODE, BuildConfig.VERSION_CODE);
        StandInServer server = new StandInServer(code);
        server.mVerbose = true;
        server.start(port);
        System.out.println("stand-in server at " + server.getBase() + " (update versionCode " + code
                + "); start the app with -Dcalc.server.base=" + server.getBase());
    }

    /** Starts on the port (0 for a free one) and returns the port bound. */
    public synchronized int start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } catch (Throwable t) {
                    reply(ex, 500, "text/plain", String.valueOf(t));
                } finally {
                    ex.close();
                }
            }
        });
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    public String getBase() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void setVersionCode(int versionCode) {
        mVersionCode = versionCode;
    }

    /** While set, the history log answers a refusal in place of resultCode 100. */
    public void setRefuseLogs(boolean refuse) {
        mRefuseLogs = refuse;
    }

    /** How many history logs came in, refused ones included. */
    public int getLogRequests() {
        return mLogRequests;
    }

    /** Every history row received, each with its "method" (history or gameHistory) and "imei". */
    public List<JsonObject> getHistory() {
        synchronized (mHistory) {
            return new ArrayList<JsonObject>(mHistory);
        }
    }

    /** Every stats event received: its form fields plus "host", the host the app addressed. */
    public List<Map<String, String>> getEvents() {
        synchronized (mEvents) {
            return new ArrayList<Map<String, String>>(mEvents);
        }
    }

    public List<String> getShares() {
        synchronized (mShares) {
            return new ArrayList<String>(mShares);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = params(ex);
        if (mVerbose) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + p.keySet());
        }
        if (path.equals("/update.html")) {
            int code = mVersionCode;
            String name = (code / 10000) + "." + (code / 100 % 100) + "." + (code % 100);
            JsonObject o = new JsonObject();
            o.addProperty("versionCode", String.valueOf(code));
            o.addProperty("versionName", name);
            o.addProperty("description", "版本 " + name + "（代码 " + code + "）");
            o.addProperty("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/app/calculator_" + code + ".apk");
            reply(ex, 200, "application/json", o.toString());
        } else if (path.startsWith("/app/")) {
            reply(ex, 200, "application/vnd.android.package-archive", "stand-in package " + path);
        } else if (path.equals("/api/symja/log")) {
            String answer = log(p);
            mLogRequests++;
            reply(ex, 200, "application/json", answer);
        } else if (path.equals("/log")) {
            String host = ex.getRequestHeaders().getFirst("X-Forwarded-Host");
            p.put("host", host != null ? host : ex.getRequestHeaders().getFirst("Host"));
            synchronized (mEvents) {
                mEvents.add(p);
            }
            reply(ex, 200, "text/plain", "ok");
        } else if (path.equals("/api/symja/process")) {
            JsonObject steps = steps(p.get("inputExpression"), p.get("precision"));
            if (steps == null) {
                reply(ex, 422, "text/plain", "cannot compute " + p.get("inputExpression"));
            } else {
                reply(ex, 200, "application/json", steps.toString());
            }
        } else if (path.equals("/api/share")) {
            String expr = p.get("expression");
            if (expr == null || expr.length() == 0) {
                reply(ex, 400, "text/plain", "no expression");
                return;
            }
            int id;
            synchronized (mShares) {
                mShares.add(expr);
                id = mShares.size();
            }
            JsonObject o = new JsonObject();
            o.addProperty("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/s/" + id);
            reply(ex, 200, "application/json", o.toString());
        } else if (path.startsWith("/s/")) {
            sharePage(ex, path.substring(3));
        } else if (path.equals("/feedback") || path.equals("/feedback/reply")) {
            String uid = p.get("uid");
            if (uid == null || uid.length() == 0) {
                reply(ex, 400, "text/plain", "no uid");
                return;
            }
            String answer;
            synchronized (mFeedback) {
                JsonArray replies = mFeedback.get(uid);
                if (replies == null) {
                    replies = new JsonArray();
                    mFeedback.put(uid, replies);
                }
                String content = p.get("content");
                if (content != null && content.length() > 0) {
                    JsonObject r = new JsonObject();
                    r.addProperty("type", path.endsWith("/reply") ? "dev_reply" : "user_reply");
                    r.addProperty("content", content);
                    r.addProperty("created_at", System.currentTimeMillis());
                    replies.add(r);
                }
                answer = replies.toString();
            }
            reply(ex, 200, "application/json", answer);
        } else {
            reply(ex, 404, "text/plain", "no such service: " + path);
        }
    }

    /** Stores the rows of a posted history log and answers resultCode 100, or a refusal. */
    private String log(Map<String, String> p) {
        JsonObject answer = new JsonObject();
        String method = p.get("method");
        String imei = p.get("imei");
        JsonArray rows = null;
        try {
            rows = JsonParser.parseString(p.get("historyLog")).getAsJsonArray();
        } catch (Throwable t) {
            // answered below
        }
        if (mRefuseLogs || rows == null || imei == null || imei.length() == 0
                || !("history".equals(method) || "gameHistory".equals(method))) {
            answer.addProperty("resultCode", 400);
            answer.addProperty("message", mRefuseLogs ? "refused" : "bad log");
            return answer.toString();
        }
        synchronized (mHistory) {
            for (JsonElement e : rows) {
                JsonObject row = e.getAsJsonObject().deepCopy();
                row.addProperty("method", method);
                row.addProperty("imei", imei);
                mHistory.add(row);
            }
        }
        answer.addProperty("resultCode", 100);
        answer.addProperty("received", rows.size());
        return answer.toString();
    }

    /**
     * The solution steps of a formula in the app's Symja dialect, each step a title and its LaTeX:
     * the question, the working that fits its head (antiderivative and check, limits put in,
     * equation brought to one side and factored), the result and, for a number, its value to
     * the given precision. Null when the engine gives nothing.
     */
    JsonObject steps(String input, String precision) {
        if (input == null || input.trim().length() == 0) {
            return null;
        }
        try {
            if (mEvaluator == null) {
                mEvaluator = new ExprEvaluator();
            }
            String expr = input.replace("DIntegrate(", "Integrate(")
                    .replace("SolveSystemInequality(", "Reduce(").replace("SolveInequality(", "Reduce(");
            IExpr in = mEvaluator.parse(expr);
            IExpr result = eval(in.toString());
            if (result == null || result.equals(in) || result.toString().contains("$Aborted")) {
                return null;
            }
            JsonArray list = new JsonArray();
            addStep(list, "题目", tex(in));
            String head = in.head().toString();
            if (in.isAST() && in.argSize() >= 2) {
                String f = in.first().toString();
                String v = in.second().toString();
                if (head.equals("Integrate") && in.second().isList()) {
                    IAST lim = (IAST) in.second();
                    String x = lim.arg1().toString();
                    IExpr anti = eval("Integrate(" + f + "," + x + ")");
                    addStep(list, "求原函数", "F(" + x + ")=" + tex(anti));
                    addStep(list, "代入上下限", "F(" + tex(lim.arg3()) + ")-F(" + tex(lim.arg2()) + ")="
                            + tex(eval("(" + anti + ")/." + x + "->(" + lim.arg3() + ")")) + "-("
                            + tex(eval("(" + anti + ")/." + x + "->(" + lim.arg2() + ")")) + ")");
                } else if (head.equals("Integrate")) {
                    addStep(list, "求原函数", tex(result) + "+C");
                    addStep(list, "求导验证", "(" + tex(result) + ")'=" + tex(eval("Simplify(D(" + result + "," + v + "))")));
                } else if (head.equals("D") && in.first().isPlus()) {
                    StringBuilder terms = new StringBuilder();
                    for (IExpr t : (IAST) in.first()) {
                        terms.append(terms.length() == 0 ? "" : "+").append("(" + tex(eval("D(" + t + "," + v + ")")) + ")");
                    }
                    addStep(list, "逐项求导", terms.toString());
                } else if (head.equals("Solve") && in.first().isAST() && in.first().head().toString().equals("Equal")) {
                    IExpr lhs = eval("Together(" + in.first().first() + "-(" + in.first().second() + "))");
                    addStep(list, "移项", tex(lhs) + "=0");
                    addStep(list, "因式分解", tex(eval("Factor(" + lhs + ")")) + "=0");
                }
            }
            addStep(list, "结果", tex(result));
            if (result.isNumericFunction(true) && !result.isInteger()) {
                int digits = 6;
                try {
                    digits = Integer.parseInt(precision);
                } catch (Throwable t) {
                    // keeps 6
                }
                double d = mEvaluator.evalf(result);
                addStep(list, "近似值", String.format("%." + Math.max(0, Math.min(digits, 15)) + "f", d));
            }
            JsonObject o = new JsonObject();
            o.addProperty("type", "process");
            o.addProperty("input", input);
            o.add("steps", list);
            return o;
        } catch (Throwable t) {
            return null;
        }
    }

    private IExpr eval(String expr) {
        return mEvaluator.eval("TimeConstrained(" + expr + ",10)");
    }

    private String tex(IExpr e) {
        StringWriter w = new StringWriter();
        new TeXUtilities(mEvaluator.getEvalEngine(), true).toTeX(e, w);
        return w.toString();
    }

    private static void addStep(JsonArray list, String title, String latex) {
        JsonObject s = new JsonObject();
        s.addProperty("type", "step");
        s.addProperty("title", title);
        s.addProperty("latex", latex);
        list.add(s);
    }

    /** The page behind a share link: the shared formula and its steps. */
    private void sharePage(HttpExchange ex, String id) throws IOException {
        String expr;
        synchronized (mShares) {
            int i;
            try {
                i = Integer.parseInt(id);
            } catch (NumberFormatException e) {
                i = 0;
            }
            expr = i >= 1 && i <= mShares.size() ? mShares.get(i - 1) : null;
        }
        if (expr == null) {
            reply(ex, 404, "text/plain", "no such share: " + id);
            return;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>分享的算式</title></head><body><h3>")
                .append(escape(expr)).append("</h3><ol>");
        JsonObject steps = steps(expr, "6");
        if (steps != null) {
            for (JsonElement e : steps.getAsJsonArray("steps")) {
                JsonObject s = e.getAsJsonObject();
                html.append("<li>").append(escape(s.get("title").getAsString())).append(": <code>")
                        .append(escape(s.get("latex").getAsString())).append("</code></li>");
            }
        }
        reply(ex, 200, "text/html", html.append("</ol></body></html>").toString());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Query and form-body fields, decoded as UTF-8. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        parse(p, ex.getRequestURI().getRawQuery());
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            body.write(b, 0, n);
        }
        parse(p, body.toString("UTF-8"));
        return p;
    }

    private static void parse(Map<String, String> p, String form) throws IOException {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }
}
