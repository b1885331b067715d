/*
 * Builds SolveInequality(formula,x) for a single inequality, with the unknown fixed by
 * SettingParams.getUnKnown, and reshapes the engine output for display under type code 23.
 */
package com.youdao.calculator.symja;

public class SolveIneqMethod extends AbstractMethod {
    public final static String KEY="SolveIneq";
    public String getLabel(){
        return "解不等式";
    }

    @Override
    public int getTypeCode() {
        return 23;
    }

    @Override
    public String getSymjaFormula() {

        String input=SymjaManager.getInstance().getFormula();
        String unknown=SettingParams.getUnKnown();
        return String.format("SolveInequality(%s,%s)",input , unknown);
    }

    @Override
    public String formatOutput(String result){
        // "\to" becomes "=" first, so the ",p\}" and "\{\}" checks below see the rewritten text.
        String outnew=super.formatOutput(result).replace("\\to", "=");
        if(outnew.endsWith(",p\\}")){
            outnew=outnew.substring(0, outnew.length()-3)+"等无数解\\}";
        }
        if(outnew.equals("\\{\\}")){
            outnew=new String("无解");
            return outnew;
        }
        return super.formatOutput(outnew);
    }

    @Override
    public String getLog() {
        return "inequation_click";
    }

    @Override
    public int getColor() {
        return 0xff45cd7e;
    }
}
