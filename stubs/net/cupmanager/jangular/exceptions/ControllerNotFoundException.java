/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular.exceptions;

/**
 * A j-controller name that names no AbstractController class.
 */
public class ControllerNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public ControllerNotFoundException(String message) {
		super(message);
	}
}
