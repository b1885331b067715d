/*
 * Builds a Solve call over all entered equations and their unknowns, and converts editor LaTeX to
 * engine input and engine output back to display text, under type code 22.
 */
package com.youdao.calculator.symja;

public class Solve2Method extends AbstractMethod {
    public final static String KEY="Solve2";
    public String getLabel(){
        return "求解方程组";
    }

    @Override
    public int getTypeCode() {
        return 22;
    }

    @Override
    public String formatOutput(String result){
        String outnew=super.formatOutput(result).replace("\\to", "=");
        // Example: a result ending ",p\}" loses its last three characters "p\}", keeps the comma,
        // and gets the infinite-solutions label plus "\}" appended.
        if(outnew.endsWith(",p\\}")){
            outnew=outnew.substring(0, outnew.length()-3)+"等无数解\\}";
        }
        // An empty set means no solution, so the plain label is returned at once and the second
        // formatOutput pass is skipped.
        if(outnew.equals("\\{\\}")){
            outnew=new String("无解");
            return outnew;
        }
        return super.formatOutput(outnew);
    }

    @Override
    public String formatInput(String inputStr){
        String input=inputStr.replace("\\slash", "/").replace("\\infinity","\\infty");
        String pat="\\\\newline";
        // The regex matches a literal \newline, so each line of the system becomes one row ending
        // in a LaTeX line break, inside a split environment wrapped in parentheses.
        String[] fields=input.split(pat);
        String input1=new String("\\left(\n\\begin{split}\n");
        for(String field:fields){
            input1+=dealLogarithm(field)+"\\\\\n";
        }
        input1+="\\end{split}\n\\right)";
        return input1;
    }

    @Override
    public String getSymjaFormula() {
        String input=getAllFormula();
        StringBuilder unknown=getUnknowns(input);
        // Result shape: Solve({equations},unknowns), with both parts built by inherited helpers.
        return String.format("Solve({%s},%s)",input , unknown);
    }

    @Override
    public String getLog() {
        return "equationset_click";
    }

    @Override
    public int getColor() {
        return 0xff2daaff;
    }
}
