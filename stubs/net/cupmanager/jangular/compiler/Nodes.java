/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular.compiler;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.cupmanager.jangular.AbstractController;
import net.cupmanager.jangular.AbstractDirective;
import net.cupmanager.jangular.Scope;
import net.cupmanager.jangular.exceptions.EvaluationException;
import net.cupmanager.jangular.nodes.JangularNode;

/**
 * The kinds of template node.
 */
class Nodes {
	/** Template text as it stands. */
	static class Text extends JangularNode {
		private final String text;

		Text(String text) {
			this.text = text;
		}

		@Override
		public void eval(Env env, StringBuilder out) {
			out.append(text);
		}
	}

	/** {{expr}}, HTML-escaped, or {=expr}, as it stands. null writes nothing. */
	static class Output extends JangularNode {
		private final Expression expr;
		private final boolean escape;

		Output(Expression expr, boolean escape) {
			this.expr = expr;
			this.escape = escape;
		}

		@Override
		public void eval(Env env, StringBuilder out) throws EvaluationException {
			Object v = expr.eval(env);
			if (v == null)
				return;
			String s = v.toString();
			if (!escape) {
				out.append(s);
				return;
			}
			for (char c : s.toCharArray()) {
				switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
				}
			}
		}
	}

	static class Block extends JangularNode {
		private final List<JangularNode> nodes;

		Block(List<JangularNode> nodes) {
			this.nodes = nodes;
		}

		@Override
		public void eval(Env env, StringBuilder out) throws EvaluationException {
			for (JangularNode n : nodes)
				n.eval(env, out);
		}
	}

	/**
	 * An element with j-repeat="var in expr", j-if="expr" or j-controller="Name", applied in that
	 * order: once per item, if the condition holds, in a new scope filled by the controller.
	 */
	static class Element extends JangularNode {
		String repeatVar;
		Expression repeat;
		Expression condition;
		Class<? extends AbstractController<?>> controller;
		Class<? extends Scope> scopeClass;
		JangularNode body;

		@Override
		public void eval(Env env, StringBuilder out) throws EvaluationException {
			if (repeat == null) {
				once(env, out);
				return;
			}
			Object items = repeat.eval(env);
			if (items instanceof Map)
				items = ((Map<?, ?>) items).entrySet();
			if (items == null)
				return;
			if (!(items instanceof Iterable))
				throw new EvaluationException("j-repeat needs a collection, not " + items.getClass().getName());
			for (Object item : (Iterable<?>) items)
				once(env.var(repeatVar, item), out);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private void once(Env env, StringBuilder out) throws EvaluationException {
			if (condition != null && !Expression.truthy(condition.eval(env)))
				return;
			if (controller != null) {
				AbstractController c = Env.create(controller);
				env.inject(c);
				Scope scope = Env.create(scopeClass);
				c.eval(scope);
				env = env.child(scope);
			}
			body.eval(env, out);
		}
	}

	/**
	 * A match of an inline directive: its @In fields are set on a new directive scope, the
	 * directive runs, and its template text is written for that scope alone.
	 */
	static class Directive extends JangularNode {
		private final Class<? extends AbstractDirective<?>> type;
		private final Class<? extends Scope> scopeClass;
		private final Map<Field, Expression> in;
		private final JangularNode template;

		Directive(Class<? extends AbstractDirective<?>> type, Class<? extends Scope> scopeClass, Map<Field, Expression> in, JangularNode template) {
			this.type = type;
			this.scopeClass = scopeClass;
			this.in = in;
			this.template = template;
		}

		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public void eval(Env env, StringBuilder out) throws EvaluationException {
			AbstractDirective d = Env.create(type);
			env.inject(d);
			Scope scope = Env.create(scopeClass);
			for (Map.Entry<Field, Expression> e : in.entrySet())
				Env.set(e.getKey(), scope, e.getValue().eval(env));
			d.eval(scope);
			template.eval(Env.root(scope, env.getContext()), out);
		}
	}
}
