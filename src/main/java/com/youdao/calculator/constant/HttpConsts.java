/*
 * URLs for posting stats logs, one main endpoint and a separate test host on port 18089.
 */
package com.youdao.calculator.constant;

public class HttpConsts {
  public static final String STATS_URL_LOG = "http://math.calc.example/log";
  public static final String STATS_URL_LOG_TEST = "http://stats-test.calc.example:18089/log";
}
