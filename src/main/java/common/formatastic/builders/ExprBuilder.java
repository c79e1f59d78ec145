/*
 * Builds a reusable tree. Text characters collect in a buffer that becomes one StringExpr whenever
 * a variable, group or nested expression is added, so neighbouring literal characters form a
 * single node. Nodes are kept in order and eval renders them in turn, so one parse can be rendered
 * many times.
 */
package common.formatastic.builders;

import common.formatastic.FormatParameters;
import common.formatastic.expr.Expr;
import common.formatastic.expr.GroupExpr;
import common.formatastic.expr.StringExpr;
import common.formatastic.expr.VarExpr;

import java.util.ArrayList;
import java.util.List;

public class ExprBuilder implements IExprBuilder {
    /**
     * Holds the variable from the most recent addVar; addGroup and addExpr reset it to 0.
     */
    private char lastVar;
    /**
     * Null while no text is pending, so no empty StringExpr is created.
     */
    private StringBuilder curtext;
    private List<Expr> exprs;

    public ExprBuilder() {
        lastVar = 0;
        curtext = null;
        exprs = new ArrayList<>();
    }

    @Override
    public void addGroup(GroupExpr group) {
        realizeCurText();
        exprs.add(group);
        lastVar = 0;
    }

    @Override
    public void addExpr(Expr expr) {
        realizeCurText();
        exprs.add(expr);
        lastVar = 0;
    }

    @Override
    public void addVar(char var) {
        realizeCurText();
        exprs.add(new VarExpr(var));
        lastVar = var;
    }

    @Override
    public void addText(char c) {
        if (curtext == null)
            curtext = new StringBuilder();
        curtext.append(c);
    }

    @Override
    public void addText(String str) {
        if (curtext == null)
            curtext = new StringBuilder();
        curtext.append(str);
    }

    /**
     * Must run before any non-text node is added, or the pending text would end up after that
     * node.
     */
    private void realizeCurText() {
        if (curtext != null) {
            exprs.add(new StringExpr(curtext.toString()));
            curtext = null;
        }
    }

    @Override
    public char lastVar() {
        return lastVar;
    }

    @Override
    public void eval(StringBuilder sb, FormatParameters params) {
        // Flushes any trailing text first. After that curtext is null, so repeated evals add
        // nothing.
        realizeCurText();
        for (Expr e : exprs)
            e.eval(sb, params);
    }

    @Override
    public void setLastVar(char var) {
        lastVar = var;
    }

    @Override
    public IExprBuilder newASTBuilder() {
        return new ExprBuilder();
    }
}
