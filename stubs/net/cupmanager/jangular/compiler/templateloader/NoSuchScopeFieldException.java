/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular.compiler.templateloader;

/**
 * An expression whose first name is no field of the scopes around it.
 */
public class NoSuchScopeFieldException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoSuchScopeFieldException(String message) {
		super(message);
	}
}
