/*
 * Callback target for FormatasticCompiler that is itself an Expr, so a finished builder can be
 * evaluated or nested into a parent. newASTBuilder returns a fresh builder of the same kind for
 * groups.
 */
package common.formatastic.builders;

import common.formatastic.expr.Expr;
import common.formatastic.expr.GroupExpr;

public interface IExprBuilder extends Expr {
    void addGroup(GroupExpr group);
    void addVar(char var);
    void addText(char c);
    void addText(String str);
    void addExpr(Expr expr);
    char lastVar();
    void setLastVar(char var);
    IExprBuilder newASTBuilder();
}
