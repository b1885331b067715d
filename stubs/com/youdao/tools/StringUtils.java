// Stand-in for com.youdao.tools.StringUtils (outside library): string checks.
package com.youdao.tools;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
