/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular;

/**
 * Base of every template scope: the public fields of a subclass are the names a template sees.
 */
public class Scope {
	public Scope() {
	}
}
