/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular.exceptions;

/**
 * An expression that does not parse.
 */
public class CompileExpressionException extends Exception {
	private static final long serialVersionUID = 1L;

	public CompileExpressionException(String message) {
		super(message);
	}
}
