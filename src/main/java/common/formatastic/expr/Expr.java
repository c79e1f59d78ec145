/*
 * A rendering node that appends its text to sb, reading variables from params.
 */
package common.formatastic.expr;

import common.formatastic.FormatParameters;

public interface Expr {
    void eval(StringBuilder sb, FormatParameters params);
}
