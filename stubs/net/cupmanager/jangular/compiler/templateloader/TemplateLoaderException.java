/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular.compiler.templateloader;

/**
 * A template file that cannot be read.
 */
public class TemplateLoaderException extends Exception {
	private static final long serialVersionUID = 1L;

	public TemplateLoaderException(String message) {
		super(message);
	}

	public TemplateLoaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
