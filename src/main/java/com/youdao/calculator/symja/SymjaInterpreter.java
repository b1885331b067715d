/*
 * Parses a code string, evaluates it with the engine from SymjaManager and returns the result as
 * text, which eval prints to the stream given at construction; MathUtils.evaluate reads that
 * stream back as the answer. The code can be wrapped by a function name or put into an IAST
 * template before evaluation. A parse failure prints the parser message and yields an empty
 * string. An evaluation failure yields text starting with a newline and "Error: ".
 */
package com.youdao.calculator.symja;

import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.ixmerex.core.convert.AST2Expr;
import org.ixmerex.core.eval.EvalUtilities;
import org.ixmerex.core.expression.F;
import org.ixmerex.core.form.output.OutputFormFactory;
import org.ixmerex.core.interfaces.IAST;
import org.ixmerex.core.interfaces.IExpr;
import org.ixmerex.parser.client.Parser;
import org.ixmerex.parser.client.SyntaxError;
import org.ixmerex.parser.client.ast.ASTNode;
import org.ixmerex.parser.client.math.MathException;

public class SymjaInterpreter extends EvalUtilities {
	String codeString;

	PrintStream outStream;

	public SymjaInterpreter(String codeString, OutputStream out) {
        super(SymjaManager.getInstance().getEvalEngine(),false,true);
        this.codeString = codeString;
        if (out instanceof PrintStream) {
        	outStream = (PrintStream) out;
        } else {
        	outStream = new PrintStream(out);
        }
		// Redirects the engine's own print output into the same stream, so anything printed during
		// evaluation lands next to the result.
		fEvalEngine.setOutPrintStream(outStream);
	}

	public String interpreter( String function ) {
		String evalStr = codeString;
		ASTNode node;
		try {
			// The relaxed parser is tried first with parentheses, so function "Factor" and code
			// "x^2-1" give "Factor(x^2-1)"; the square-bracket form is retried only on
			// SyntaxError.
			Parser parser = new Parser(true);
			if (!TextUtils.isEmpty(function)) {
				evalStr = function + "(" + this.codeString + ")";
			}
			node = parser.parse(evalStr);
		} catch (SyntaxError e) {
			// fall back to the strict syntax: f[x]
			try {
				Parser parser = new Parser();
				if (!TextUtils.isEmpty(function)) {
					evalStr = function + "[" + this.codeString + "]";
				}
				node = parser.parse(evalStr);
			} catch (Exception se) {
				outStream.println(se.getMessage());
				return "";
			}
		}
		StringBuilder buf = new StringBuilder();
		try {
			IExpr e = AST2Expr.CONST_LC.convert(node);
			IExpr result=evaluate(e);
			OutputFormFactory.get(true).convert(buf,result);
			return buf.toString();
		} catch (RuntimeException re) {
			// A MathException wrapped in a RuntimeException is reported by the cause's message;
			// any other RuntimeException is reported as itself.
			Throwable me = re.getCause();
			if (me instanceof MathException) {
				printException(buf, me);
			} else {
				printException(buf, re);
			}
		} catch (Exception e) {
			printException(buf, e);
		}
		return buf.toString();
	}

	/**
	 * Parses the code unwrapped, then puts it in place of every #1 slot in the given template, so
	 * Solve(#1,x) becomes Solve(code,x); a null template evaluates the code alone.
	 */
	public String interpreter( IAST function ) {

		String evalStr = codeString;
		ASTNode node;
		try {
			Parser parser = new Parser(true);
			node = parser.parse(evalStr);
		} catch (SyntaxError e) {

			try {
				Parser parser = new Parser();
				node = parser.parse(evalStr);
			} catch (Exception se) {
				outStream.println(se.getMessage());
				return "";
			}
		}
		StringBuilder buf = new StringBuilder();
		try {
			IExpr e = AST2Expr.CONST_LC.convert(node);
			if(function!=null)
				e=function.replaceAll(F.Rule(F.Slot1, e));
			IExpr result=evaluate(e);
			OutputFormFactory.get(true).convert(buf,result);
			return buf.toString();
		} catch (RuntimeException re) {
			Throwable me = re.getCause();
			if (me instanceof MathException) {
				printException(buf, me);
			} else {
				printException(buf, re);
			}
		} catch (Exception e) {
			printException(buf, e);
		}
		return buf.toString();
	}
	
	/**
	 * Falls back to the class name when the message is null; the IOException from Appendable
	 * cannot arise for a StringBuilder and is ignored.
	 */
	private void printException(Appendable buf,Throwable e) {
		String msg = e.getMessage();
		try {
			if (msg != null) {
				buf.append("\nError: " + msg);
			} else {
				buf.append("\nError: " + e.getClass().getSimpleName());
			}
		} catch (IOException e1) {
		}
	}

	/**
	 * After a parse failure the message is already printed, and the empty result adds nothing.
	 */
	public void eval( String function ) {
		String result=interpreter(function);
		outStream.print(result);
	}
	
	public void eval( IAST function ) {
		String result=interpreter(function);
		outStream.print(result);
	}
}
