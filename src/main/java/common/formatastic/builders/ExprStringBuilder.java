/*
 * Renders while parsing: each builder call appends straight to an internal buffer using the
 * FormatParameters given at construction, and eval only copies that buffer out. The output is
 * therefore fixed to those parameters, and nested builders from newASTBuilder share them.
 */
package common.formatastic.builders;

import common.formatastic.FormatParameters;
import common.formatastic.expr.Expr;
import common.formatastic.expr.GroupExpr;

public class ExprStringBuilder implements IExprBuilder {
    private StringBuilder sb;
    private FormatParameters params;
    private char lastVar;

    public ExprStringBuilder(FormatParameters p) {
        this.sb = new StringBuilder();
        this.params = p;
        this.lastVar = 0;
    }

    @Override
    public void eval(StringBuilder out, FormatParameters unused) {
        out.append(sb);
    }

    @Override
    public void addGroup(GroupExpr group) {
        // Inflection parts arrive as child builders that already hold rendered text, so eval here
        // only picks which part to copy.
        group.eval(sb, params);
        lastVar = 0;
    }

    @Override
    public void addExpr(Expr expr) {
        expr.eval(sb, params);
        lastVar = 0;
    }

    @Override
    public void addVar(char var) {
        // StringBuilder.append(Object) writes "null" for an unset slot.
        sb.append(params.get(var));
        lastVar = var;
    }

    @Override
    public void addText(char c) {
        sb.append(c);
    }

    @Override
    public void addText(String str) {
        sb.append(str);
    }

    @Override
    public char lastVar() {
        return lastVar;
    }

    @Override
    public void setLastVar(char var) {
        lastVar = var;
    }

    @Override
    public IExprBuilder newASTBuilder() {
        return new ExprStringBuilder(params);
    }
}
