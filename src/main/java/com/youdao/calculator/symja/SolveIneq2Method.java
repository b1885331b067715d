/*
 * Builds a SolveSystemInequality call over all entered inequalities and their unknowns under type
 * code 24, reshaping input and output the same way as for equation systems.
 */
package com.youdao.calculator.symja;

public class SolveIneq2Method extends AbstractMethod {
    public static final String KEY="SolveIneq2";

    public String getLabel(){
        return "解不等式组";
    }

    @Override
    public int getTypeCode() {
        return 24;
    }

    @Override
    public String getSymjaFormula() {

        String input=getAllFormula();
        StringBuilder unknown=getUnknowns(input);
        return String.format("SolveSystemInequality({%s},%s)",input , unknown);
    }

    @Override
    public String getLog() {
        return "inequationset_click";
    }

    @Override
    public String formatOutput(String result){
        // Rule arrows from the engine become "=" before the infinite-solution and empty-set
        // checks, which compare against the rewritten text.
        String outnew=super.formatOutput(result).replace("\\to", "=");
        if(outnew.endsWith(",p\\}")){
            outnew=outnew.substring(0, outnew.length()-3)+"等无数解\\}";
        }
        // An empty set returns the no-solution label directly.
        if(outnew.equals("\\{\\}")) {
            outnew = new String("无解");
            return outnew;
        }
        return super.formatOutput(outnew);
    }

    @Override
	public String formatInput(String inputStr){
		String input=inputStr.replace("\\slash", "/").replace("\\infinity","\\infty");
		String pat="\\\\newline";
		// Splitting on the literal \newline gives one row per inequality, and String.split drops
		// any trailing empty rows.
		String[] fields=input.split(pat);
		String input1=new String("\\left(\n\\begin{split}\n");
		for(String field:fields){
			input1+=dealLogarithm(field)+"\\\\\n";
		}
		input1+="\\end{split}\n\\right)";
		return input1;
	}

    @Override
    public int getColor() {
        return 0xff2daaff;
    }
}
