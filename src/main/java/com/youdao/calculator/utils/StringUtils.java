/*
 * Rewrites numbers and brackets in result text with regular expressions and BigDecimal, so values
 * are never rounded through double.
 */
package com.youdao.calculator.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers for the engine's LaTeX results and for number labels.
 */
public class StringUtils {

    // A decimal literal such as 0.5236 or 1. (no letter, digit or point right before it)
    private static final Pattern DECIMAL = Pattern.compile("(?<![\\w.])(\\d+\\.\\d*)");
    // A number in exponent form: 1.5*10^{-5}, 1.5\cdot 10^{-5}, 1.5E-5 or 1.5e+04
    private static final Pattern SCIENTIFIC = Pattern.compile(
            "(?<![\\w.])(\\d+(?:\\.\\d*)?)(?:\\s*(?:\\*|\\\\cdot|\\\\times)\\s*10\\^\\{?([-+]?\\d+)\\}?|[Ee]([-+]?\\d+))");

    public static String replaceQuotes(String str) {
        return str == null ? "" : str.replace("\"", "");
    }

    /**
     * Rounds every decimal literal to precision digits after the point and drops its trailing
     * zeros; integers and the exponent of a number in exponent form stay as they are.
     */
    public static String toFixPoint(String latex, int precision) {
        if (latex == null) return "";
        Matcher m = DECIMAL.matcher(latex);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String s = m.group(1);
            if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
            // A negative precision counts as 0. "0.5236" at precision 2 becomes 0.52, and "1."
            // becomes 1.00, then "1".
            BigDecimal v = new BigDecimal(s).setScale(Math.max(precision, 0), RoundingMode.HALF_UP);
            // The replacement holds only digits, '-' and '.', so it contains no group references.
            m.appendReplacement(sb, plain(v));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Writes every number in exponent form as a plain decimal: 1.5E-5 and 1.5*10^{-5} become
     * 0.000015.
     */
    public static String withoutScientificNotation(String str) {
        if (str == null) return "";
        Matcher m = SCIENTIFIC.matcher(str);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Only one alternative matches: group 2 holds the exponent of the "*10^" form, and
            // group 3 that of the E form.
            String exp = m.group(2) != null ? m.group(2) : m.group(3);
            // "1.5e+04" gives exponent "04" after the plus is removed, so 1.5·10^4 is 15000.
            BigDecimal v = new BigDecimal(m.group(1)).scaleByPowerOfTen(Integer.parseInt(exp.replace("+", "")));
            m.appendReplacement(sb, plain(v));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * toPlainString never writes an exponent: 15000 stays "15000", not "1.5E+4".
     */
    private static String plain(BigDecimal v) {
        // A zero of any scale, such as 0.00 from rounding 0.004 at precision 2, becomes "0".
        if (v.signum() == 0) return "0";
        return v.stripTrailingZeros().toPlainString();
    }

    /**
     * Writes function arguments in square brackets with round ones for display: f[x] becomes
     * f(x). The index of \sqrt[3]{x} stays.
     */
    public static String replaceFunctionBracket(String latex) {
        if (latex == null) return "";
        StringBuilder sb = new StringBuilder(latex);
        for (int i = sb.indexOf("["); i > 0; i = sb.indexOf("[", i + 1)) {
            int w = i;
            while (w > 0 && Character.isLetter(sb.charAt(w - 1))) w--;
            // A bracket with no letter before it, after "sqrt", or after "\left" stays square.
            if (w == i || sb.substring(w, i).equals("sqrt") || sb.substring(w, i).endsWith("left")) continue;
            int depth = 0;
            // Depth counting finds the matching ']', so "f[g[x]]" first becomes "f(g[x])", then
            // "f(g(x))". An unmatched bracket is left as is.
            for (int j = i; j < sb.length(); j++) {
                char c = sb.charAt(j);
                if (c == '[') depth++;
                else if (c == ']' && --depth == 0) {
                    sb.setCharAt(i, '(');
                    sb.setCharAt(j, ')');
                    break;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Drops the trailing zeros of the fraction ("2.500" gives "2.5"), and with dropPoint the point
     * left at the end ("10.00" gives "10"). A decimal comma is written as a point, and a zero
     * value is "0".
     */
    public static String replaceTailZeros(String number, boolean dropPoint) {
        if (number == null) return "";
        String s = number.trim().replace(',', '.');
        String exp = "";
        // A number such as "1.2500E-3" is split at the exponent, so only "1.2500" is trimmed and
        // "E-3" is added back.
        int e = Math.max(s.indexOf('e'), s.indexOf('E'));
        if (e >= 0) {
            exp = s.substring(e);
            s = s.substring(0, e);
        }
        // Only fractions are trimmed; "100" keeps its zeros.
        if (s.indexOf('.') >= 0) {
            int end = s.length();
            while (end > 0 && s.charAt(end - 1) == '0') end--;
            // Without dropPoint, "10.00" gives "10.".
            if (dropPoint && end > 0 && s.charAt(end - 1) == '.') end--;
            s = s.substring(0, end);
        }
        // Any zero value, such as "-0.000" or "0.", becomes "0".
        if (exp.isEmpty() && s.matches("-?0*(\\.0*)?")) s = "0";
        return s + exp;
    }
}
