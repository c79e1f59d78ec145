/*
 * Entry points for templates. eval parses and renders in one pass through a builder that writes
 * values as it reads. parse returns a tree that can be rendered many times with different
 * FormatParameters.
 */
package common.formatastic;

import common.formatastic.builders.ExprBuilder;
import common.formatastic.builders.ExprStringBuilder;
import common.formatastic.expr.Expr;

public class Formatastic {
    public static String eval(String format, Object... params) {
        try {
            FormatasticCompiler.State state = new FormatasticCompiler.State(format);
            FormatParameters fp = new FormatParameters(params);
            ExprStringBuilder ast = new ExprStringBuilder(fp);

            FormatasticCompiler.parse(state, ast);
            StringBuilder sb = new StringBuilder();
            ast.eval(sb, fp);
            return sb.toString();
        } catch (FormatasticException e) {
            System.err.println("The exception was for string: " + format);
            throw e;
        }
    }

    /**
     * The result is an ExprBuilder; call eval on it with filled FormatParameters to render it.
     */
    public static Expr parse(String format) {
        FormatasticCompiler.State state = new FormatasticCompiler.State(format);
        ExprBuilder ast = new ExprBuilder();

        FormatasticCompiler.parse(state, ast);
        return ast;
    }
}
