/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular;

/**
 * A controller named by a template element (j-controller). Its @Context fields are injected, then
 * eval fills a new scope of type S, which the element and its children are rendered against.
 */
public abstract class AbstractController<S extends Scope> {
	public abstract void eval(S scope);
}
