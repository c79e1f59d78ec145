/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular.injection;

/**
 * Per-request values for injection: the @Provides fields of a subclass fill the matching
 * @Context fields of controllers and directives.
 */
public class EvaluationContext {
	public EvaluationContext() {
	}
}
