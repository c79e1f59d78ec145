/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular.route;

import javax.servlet.http.HttpServletRequest;

import net.cupmanager.jangular.Scope;

/**
 * Makes the root scope of the page for one request.
 */
public interface EvaluationScopeSupplier<R, S> {
	Scope supply(R route, S session, HttpServletRequest req);
}
