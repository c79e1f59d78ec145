/*
 * Times a sample Swedish template over nine runs, with X and Z set to i+1 and Y to i. Mode 0
 * builds a sentence with hand-written branches, and mode 1 calls Formatastic.eval and prints each
 * result. Mode 2 parses once and re-renders the stored tree with updated parameters. The average
 * milliseconds per run is printed at the end.
 */
package common.formatastic;

import common.formatastic.expr.Expr;

public class FormatasticMain {
    public static void main(String[] args) {

        // For i=0, mode 1 prints "Den personen har 0 arm(ar) och 1 (fot|fötter)". Only the first
        // group has ":X", so the other groups stay literal.
        String string = "(Den personen|De X personerna):X har Y arm(ar) och Z (fot|f\u00f6tter)";
        int mode = 1; // 0: string builder, 1: eval, 2: ast
        Expr expr = null;
        FormatParameters params = null;
        if (mode == 2) {
            expr = Formatastic.parse(string);
            params = new FormatParameters();
        }
        long start = System.currentTimeMillis();

        int i = 0;
        long times = 9;
        for (; i < times; i++) {
            int x = i + 1;
            int y = i;
            int z = i + 1;

            if (mode == 0) {
                StringBuilder sb = new StringBuilder();
                if (x == 1)
                    sb.append("Den personen");
                else {
                    sb.append("De ");
                    sb.append(x);
                    sb.append(" personerna");
                }
                sb.append(" har ");
                sb.append(y);
                sb.append(" arm");
                if (y == 1)
                    sb.append("");
                else
                    sb.append("ar");
                sb.append(" och ");
                sb.append(z);
                sb.append(" ");
                if (z == 1)
                    sb.append("fot");
                else
                    sb.append("f\u00f6tter");
                sb.toString();
            } else if (mode == 1) {
                String result = Formatastic.eval(string, x, y, z);
                System.out.println(result);
            } else if (mode == 2) {
                params.set('X', x);
                params.set('Y', y);
                params.set('Z', z);
                StringBuilder sb = new StringBuilder();
                expr.eval(sb, params);
            }
        }

        long end = System.currentTimeMillis();
        double time = end - start;
        // Gives the average per iteration; in mode 1 this includes the time spent printing.
        time /= (double)times;
        System.out.println(String.format("time: %.5f ms", time));
    }
}
