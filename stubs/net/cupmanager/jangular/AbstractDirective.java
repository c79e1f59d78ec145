/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular;

import java.util.Map;

import net.cupmanager.jangular.nodes.JangularNode;

/**
 * An inline directive (see annotations.InlineDirective). For each match its @In fields are set
 * on a new scope of type S, eval runs, and the @TemplateText is rendered against that scope.
 */
public abstract class AbstractDirective<S extends Scope> {
	public abstract void eval(S scope);

	/**
	 * Called once per match when the template is compiled: the regex groups, the compiled
	 * template text and the matched text.
	 */
	public void compile(Map<String, String> attributes, JangularNode templateNode, JangularNode contentNode) {
	}
}
