/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular.nodes;

import net.cupmanager.jangular.compiler.Env;
import net.cupmanager.jangular.exceptions.EvaluationException;

/**
 * A part of a compiled template, which writes itself for the scopes in env.
 */
public abstract class JangularNode {
	public abstract void eval(Env env, StringBuilder out) throws EvaluationException;
}
