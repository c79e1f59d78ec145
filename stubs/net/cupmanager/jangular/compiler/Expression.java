/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular.compiler;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cupmanager.jangular.compiler.templateloader.NoSuchScopeFieldException;
import net.cupmanager.jangular.exceptions.CompileExpressionException;
import net.cupmanager.jangular.exceptions.EvaluationException;

/**
 * A compiled template expression. The language: names of scope fields and j-repeat variables,
 * property paths (a.b, a[expr]; see Env.property), 'string' and "string", numbers, true, false,
 * null, ( ), !, == and != (numbers by value, enums by name), and && and || (which give one of
 * their operands, as in JavaScript). null, false, 0, "" and empty collections are false.
 */
public interface Expression {
	Object eval(Env env) throws EvaluationException;

	static Expression parse(String text, TemplateCompiler.Names names) throws CompileExpressionException, NoSuchScopeFieldException {
		Parser p = new Parser(text, names);
		Expression e = p.or();
		if (p.more())
			throw p.error();
		return e;
	}

	static boolean truthy(Object v) {
		if (v instanceof Boolean)
			return (Boolean) v;
		if (v instanceof Number)
			return ((Number) v).doubleValue() != 0;
		if (v instanceof CharSequence)
			return ((CharSequence) v).length() > 0;
		if (v instanceof Collection)
			return !((Collection<?>) v).isEmpty();
		if (v instanceof Map)
			return !((Map<?, ?>) v).isEmpty();
		return v != null;
	}

	static boolean same(Object a, Object b) {
		if (a instanceof Number && b instanceof Number)
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		if (a instanceof Enum && b instanceof String || a instanceof String && b instanceof Enum)
			return a.toString().equals(b.toString());
		return Objects.equals(a, b);
	}

	class Parser {
		private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
		private static final Pattern IDENT = Pattern.compile("[A-Za-z_$][\\w$]*");
		private final String s;
		private final TemplateCompiler.Names names;
		private int pos;

		Parser(String s, TemplateCompiler.Names names) {
			this.s = s;
			this.names = names;
		}

		Expression or() throws CompileExpressionException, NoSuchScopeFieldException {
			Expression l = and();
			while (eat("||")) {
				Expression a = l, b = and();
				l = env -> {
					Object v = a.eval(env);
					return truthy(v) ? v : b.eval(env);
				};
			}
			return l;
		}

		private Expression and() throws CompileExpressionException, NoSuchScopeFieldException {
			Expression l = equality();
			while (eat("&&")) {
				Expression a = l, b = equality();
				l = env -> {
					Object v = a.eval(env);
					return truthy(v) ? b.eval(env) : v;
				};
			}
			return l;
		}

		private Expression equality() throws CompileExpressionException, NoSuchScopeFieldException {
			Expression a = unary();
			if (eat("==")) {
				Expression b = unary();
				return env -> same(a.eval(env), b.eval(env));
			}
			if (eat("!=")) {
				Expression b = unary();
				return env -> !same(a.eval(env), b.eval(env));
			}
			return a;
		}

		private Expression unary() throws CompileExpressionException, NoSuchScopeFieldException {
			if (eat("!")) {
				Expression a = unary();
				return env -> !truthy(a.eval(env));
			}
			Expression e = primary();
			while (true) {
				Expression target = e;
				if (eat(".")) {
					String p = ident();
					e = env -> Env.property(target.eval(env), p);
				} else if (eat("[")) {
					Expression key = or();
					expect("]");
					e = env -> Env.property(target.eval(env), key.eval(env));
				} else {
					return e;
				}
			}
		}

		private Expression primary() throws CompileExpressionException, NoSuchScopeFieldException {
			if (eat("(")) {
				Expression e = or();
				expect(")");
				return e;
			}
			if (!more())
				throw error();
			char c = s.charAt(pos);
			if (c == '\'' || c == '"') {
				int end = s.indexOf(c, pos + 1);
				if (end < 0)
					throw error();
				String v = s.substring(pos + 1, end);
				pos = end + 1;
				return env -> v;
			}
			Matcher m = NUMBER.matcher(s).region(pos, s.length());
			if (m.lookingAt()) {
				pos = m.end();
				Object v = m.group(1) == null ? (Object) Integer.valueOf(m.group()) : (Object) Double.valueOf(m.group());
				return env -> v;
			}
			String id = ident();
			switch (id) {
			case "true":
				return env -> Boolean.TRUE;
			case "false":
				return env -> Boolean.FALSE;
			case "null":
				return env -> null;
			default:
				if (!names.has(id))
					throw new NoSuchScopeFieldException("No scope field " + id + " for " + s);
				return env -> env.lookup(id);
			}
		}

		private String ident() throws CompileExpressionException {
			Matcher m = IDENT.matcher(s).region(skip(), s.length());
			if (!m.lookingAt())
				throw error();
			pos = m.end();
			return m.group();
		}

		private boolean eat(String token) {
			if (!s.startsWith(token, skip()))
				return false;
			pos += token.length();
			return true;
		}

		private void expect(String token) throws CompileExpressionException {
			if (!eat(token))
				throw error();
		}

		private int skip() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
				pos++;
			return pos;
		}

		boolean more() {
			return skip() < s.length();
		}

		CompileExpressionException error() {
			return new CompileExpressionException("Cannot parse expression \"" + s + "\" at " + pos);
		}
	}
}
