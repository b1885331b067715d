/*
 * Holds one process-wide Context and Agent set by init. Both getters return null before init is
 * called, and each call to init replaces both.
 */
package com.youdao.calculator.agent;

import android.content.Context;

public class Env {
  private static Agent AGENT;
  private static Context CONTEXT;
  
  public static void init(Context context) {
    CONTEXT = context;
    AGENT = new Agent(CONTEXT);
    
  }
  
  public static Agent agent() {
    return AGENT;
  }
  
  public static Context context() {
    return CONTEXT;
  }
}
