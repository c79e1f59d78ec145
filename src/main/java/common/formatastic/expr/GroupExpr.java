/*
 * Picks one of two alternative expressions by the count held in an inflection variable, giving
 * singular or plural wording.
 */
package common.formatastic.expr;

import common.formatastic.FormatParameters;
import common.formatastic.FormatasticException;
import common.formatastic.FormatasticUtil;

import java.util.Arrays;

public class GroupExpr implements Expr {
    /**
     * Expects at least two entries; entries after the second are never rendered.
     */
    private Expr[] parts;
    private char inflectVar;

    public GroupExpr(Expr[] parts, char inflectVar) {
        this.parts = parts;
        this.inflectVar = inflectVar;
    }

    @Override
    public String toString() {
        return "parts: "+ Arrays.asList(parts) + " var:" + inflectVar;
    }

    @Override
    public void eval(StringBuilder sb, FormatParameters params) {
        // single inflection var
        Object value = params.get(inflectVar);
        // A value of exactly 1 picks parts[0], while 0, 2 or -1 pick parts[1]. A null or
        // unparsable value throws FormatasticException.
        if (FormatasticUtil.isNumeric(value)) {
            int v = FormatasticUtil.parseInt(value);
            if (v == 1) {
                parts[0].eval(sb, params);
            } else {
                parts[1].eval(sb, params);
            }
        } else {
            throw new FormatasticException("Non-numeric inflection variable. Var=" + inflectVar + ", value=" + value);
        }
    }
}
