/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular;

import java.util.ArrayList;
import java.util.List;

/**
 * The directives a compiler knows, tried in the order they were registered.
 */
public class DirectiveRepository {
	private final List<Class<? extends AbstractDirective<?>>> directives = new ArrayList<>();

	public void register(Class<? extends AbstractDirective<?>> directive) {
		directives.add(directive);
	}

	public List<Class<? extends AbstractDirective<?>>> getDirectives() {
		return directives;
	}
}
