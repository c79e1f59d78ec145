/*
 * Scans a template one character at a time and reports text, variables and parenthesised groups to
 * an IExprBuilder, which either stores them or renders them at once. State is a cursor whose
 * lookups return char 0 outside the text, so look-ahead and look-behind need no bounds checks. A
 * group is cut out by matching parentheses and parsed again as separate text into a fresh builder
 * from newASTBuilder. A group followed by ':' and a variable becomes a GroupExpr that chooses
 * between singular and plural wording.
 */
package common.formatastic;

import common.formatastic.builders.IExprBuilder;
import common.formatastic.expr.Expr;
import common.formatastic.expr.GroupExpr;
import common.formatastic.expr.StringExpr;

public class FormatasticCompiler {
    public static class State {
        private char[] chars;
        private int index;

        public State(String text) {
            this.chars = text.toCharArray();
            this.index = 0;
        }

        /**
         * Returns char 0 at or past the end; char 0 is not a letter, so the text edges count as
         * variable delimiters.
         */
        public char cur() {
            if (index > chars.length - 1)
                return 0;
            return chars[index];
        }

        public char next() {
            return next(1);
        }

        public char next(int offset) {
            if (index < chars.length - offset)
                return chars[index + offset];
            return 0;
        }

        public char prev() {
            return prev(1);
        }

        public char prev(int offset) {
            if (index > offset - 1)
                return chars[index - offset];
            return 0;
        }

        public void inc() {
            index++;
        }

        public boolean eof() {
            return index > chars.length - 1;
        }
    }

    public static void parse(State state, IExprBuilder ast) {
        while (!state.eof()) {
            if (state.cur() == '(') {
                parseGroup(state, ast);
            } else if (state.cur() == '{' && (FormatasticUtil.isVar(state.next()) || FormatasticUtil.isNumeric(state.next())) && state.next(2) == '}') {
                ast.addVar(state.next());
                state.inc();
                state.inc();
                state.inc();
            } else if (FormatasticUtil.isVar(state.cur())) {
                char var = state.cur();
                // A bare X, Y, Z or W is a variable only when neither neighbour is a letter. In "Y
                // arm" it is a variable; in "AXE" it is copied as text.
                if (FormatasticUtil.isVarDelimiter(state.next()) && FormatasticUtil.isVarDelimiter(state.prev())) {
                    ast.addVar(var);
                    state.inc();
                } else {
                    ast.addText(state.cur());
                    state.inc();
                }
            } else if (state.cur() == '\\' && state.next() == '(') {
                state.inc();
                ast.addText(state.cur());
                state.inc();
            } else if (state.cur() == '\\' && FormatasticUtil.isVar(state.next())) {
                state.inc();
                ast.addText(state.cur());
                state.inc();
            } else {
                ast.addText(state.cur());
                state.inc();
            }
        }
    }

    /**
     * Expects the cursor on '(' and leaves it just past the group and any ":var" suffix.
     */
    private static void parseGroup(State state, IExprBuilder ast) {
        // Skip past left-paren
        state.inc();
        StringBuilder content = new StringBuilder();
        int level = 1;
        // level counts nesting depth, so "(a(b)c)" collects "a(b)c". The loop also stops at the
        // end of the text, which leaves hadEndParen false for an unclosed group.
        while(level > 0) {
            if (state.cur() == '(')
                level++;
            if (state.eof())
                break;
            content.append(state.cur());
            state.inc();
            if (state.cur() == ')')
                level--;
            if (state.eof())
                break;
        }
        boolean hadEndParen = state.cur() == ')';
        // Skip past right-paren
        state.inc();

        char inflectVar = 0;
        if (state.cur() == ':' && FormatasticUtil.isVar(state.next())) { // this is an inflection
            state.inc();
            inflectVar = state.cur();
            state.inc();
        }

        // Without an inflection the parentheses are kept as text around the parsed content, so
        // "arm(ar)" renders unchanged apart from any variables inside it.
        if (inflectVar == 0) {
            IExprBuilder group = parse(content.toString(), ast.newASTBuilder());
            ast.addText('(');
            ast.addExpr(group);
            if (hadEndParen)
                ast.addText(')');
        } else {
            // The content is split on '|' and each part is parsed alone; GroupExpr renders only
            // the first two. For example, "(arm|armar):Y" gives "arm" when Y is 1.
            String[] parts = content.toString().split("\\|");
            Expr[] exprs = new Expr[parts.length];
            for (int i = 0; i < parts.length; i++)
                exprs[i] = parse(parts[i], ast.newASTBuilder());
            if (parts.length == 1) {
                exprs = new Expr[] {
                        // a single part is the plural form; the singular form is empty
                        new StringExpr(""),
                        exprs[0]
                };
                ast.addGroup(new GroupExpr(exprs, inflectVar));
            } else {
                ast.addGroup(new GroupExpr(exprs, inflectVar));
            }
        }
    }

    /**
     * Wraps the text in a fresh State and fills the given builder, returning it so the caller can
     * store it as an Expr.
     */
    private static IExprBuilder parse(String text, IExprBuilder ast) {
        State state = new State(text);
        parse(state, ast);
        return ast;
    }
}
