/*
 * Appends the value stored for one variable; an unset slot makes toString throw
 * NullPointerException.
 */
package common.formatastic.expr;

import common.formatastic.FormatParameters;

public class VarExpr implements Expr {
    private char var;

    public VarExpr(char var) {
        this.var = var;
    }

    @Override
    public void eval(StringBuilder sb, FormatParameters params) {
        sb.append(params.get(var).toString());
    }
}
