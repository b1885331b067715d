package com.youdao.calculator.symja;

import android.util.Log;

import java.io.ByteArrayOutputStream;

public class MathUtils extends org.ixmerex.core.eval.MathUtils {
	public static String evaluate(final String codeString) {
		return evaluate(codeString, "");
	}

	/**
	 * Evaluates codeString, wrapped in function when that is non-empty, and returns what the
	 * interpreter printed. Any exception gives "". The elapsed time is logged on every path,
	 * including failures.
	 */
	public static String evaluate(final String codeString, final String function) {
		final long startTime = System.currentTimeMillis();
		try {
			final ByteArrayOutputStream os = new ByteArrayOutputStream();
			final SymjaInterpreter interpreter = new SymjaInterpreter(codeString, os);
			try {
				interpreter.eval(function);
				return os.toString("UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				os.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}finally {
			Log.i("Calc", "Evaluation took " + (System.currentTimeMillis() - startTime) +  "ms for "+codeString);
		}
		return "";
	}
	
	/** Returns the real part of a number string, rejecting it when the imaginary part marked by 'I' is not negligible. */
	public static Float parseRealFloat(final String f) {
		final int im = f.indexOf('I');
		if (im > 1) {
			// the tail starting one character before 'I'
			final String im_part = f.substring(im - 1); 
			final int ex = im_part.indexOf('E');
			final int len = im_part.length();
			int power = 0;
			if (ex >= 0 && ex + 3 <= len) {
				// Only the two characters after 'E' are read. For example, "E-5" gives -5, and
				// "E-12" first reads "-1".
				power = Integer.parseInt(im_part.substring(ex + 1, ex + 3));
				if (power < 0 && ex+3 < len) {
					char lastChar = im_part.charAt(ex+3);
					if (lastChar >= '0' && lastChar <= '9') {
						// a third exponent digit follows
						power *= 10;
					}
				}
			} else {
				// no exponent: a "0.000" value counts as a small imaginary part
				if (im_part.contains("0.000"))
					power = -3;
			}
			// all the string before im part
			final Float first = Float.parseFloat(f.substring(0, im - 1));
			// Rejected unless the exponent is at most -10, or the real part outweighs it by more
			// than 3 decades. For example, first=5 with power=-3 gives 0.7+3=3.7, which is
			// accepted.
			if (power > -10 && !(Math.log10(Math.abs(first)) - power > 3)) {
				throw new NumberFormatException(f + " has im part");
			}
			return first;
		} else if (im >= 0) {
			// 'I' at index 0 or 1 leaves no real part before the character preceding it.
			throw new NumberFormatException(f + " has no real part");
		}

		return Float.parseFloat(f);
	}
}
