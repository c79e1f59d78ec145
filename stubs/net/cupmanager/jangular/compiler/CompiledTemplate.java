/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular.compiler;

import net.cupmanager.jangular.Scope;
import net.cupmanager.jangular.exceptions.EvaluationException;
import net.cupmanager.jangular.injection.EvaluationContext;
import net.cupmanager.jangular.nodes.JangularNode;

public class CompiledTemplate {
	private final JangularNode root;

	CompiledTemplate(JangularNode root) {
		this.root = root;
	}

	/**
	 * Writes the template to out for the given root scope, injecting from context.
	 */
	public void eval(Scope scope, StringBuilder out, EvaluationContext context) throws EvaluationException {
		root.eval(Env.root(scope, context), out);
	}
}
