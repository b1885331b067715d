/*
 * Coordinates two events that may arrive in either order: the engine finishing init through
 * onComplete, and the fragment handing over its formula through setCalculateInited. Static state
 * records which event came first. When the second one arrives, deal() passes the formula to the
 * fragment and the state becomes COMPLETE, after which neither event delivers again. Both entry
 * points lock on the class, so state checks and transitions cannot interleave.
 */
package com.youdao.calculator.listener;

import com.youdao.calculator.fragments.CalculatorFragment;
import com.youdao.calculator.symja.SymjaManager;

public class SymjaInitListener implements SymjaManager.InitListener {
  public enum STATES {UNINIT, INITED_UNSETED, UNINIT_SETTED, COMPLETE};
  protected static STATES STAT = STATES.UNINIT;
  protected static String savedFormula = null;
  protected static CalculatorFragment fragment = null;

  /**
   * fragment must be set by now; a null saved formula falls back to the manager's current LaTeX.
   */
  protected static void deal() {
    if (savedFormula == null) {
      savedFormula = SymjaManager.getInstance().getFormulaLaTex();
    }

    fragment.onSymjaWebviewComplete(savedFormula);
  }

  /**
   * Always stores the latest formula and fragment, even when no transition happens. Repeated calls
   * before init just replace what will be delivered.
   */
  public static void setCalculateInited(String inputFormula, CalculatorFragment inputFragment) {
    synchronized (SymjaInitListener.class) {
      savedFormula = inputFormula;
      fragment = inputFragment;

      switch (STAT) {
        case UNINIT:
          STAT = STATES.UNINIT_SETTED;
          break;

        case INITED_UNSETED:
          deal();
          STAT = STATES.COMPLETE;
          break;

        default:
          break;
      }
    }
  }

  @Override
  public void onComplete() {
    synchronized (SymjaInitListener.class) {
      switch (STAT) {
        case UNINIT:
          STAT = STATES.INITED_UNSETED;
          break;

        case UNINIT_SETTED:
          deal();
          STAT = STATES.COMPLETE;
          break;

        default:
          break;
      }
    }
  }
}
