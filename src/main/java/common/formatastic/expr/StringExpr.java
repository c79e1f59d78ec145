/*
 * Fixed text node that appends the same string on every eval and ignores the parameters.
 */
package common.formatastic.expr;

import common.formatastic.FormatParameters;

public class StringExpr implements Expr {
    private String str;

    public StringExpr(String str) {
        this.str = str;
    }

    @Override
    public void eval(StringBuilder sb, FormatParameters params) {
        sb.append(str);
    }
}
