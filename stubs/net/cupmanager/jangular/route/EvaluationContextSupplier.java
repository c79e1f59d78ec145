/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular.route;

import javax.servlet.http.HttpServletRequest;

import net.cupmanager.jangular.injection.EvaluationContext;

/**
 * Makes the injection context for one request.
 */
public interface EvaluationContextSupplier<R, S> {
	EvaluationContext supply(R route, S session, HttpServletRequest req);
}
