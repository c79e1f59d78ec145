package renterio;

import modules.common.iface.Entity;

/**
 * An interface that allows different parts of the program to redirect to better
 * views.
 * 
 */
public interface Redirector {

	/**
	 * Redirect to another section of the program.
	 * 
	 * @param id
	 *            to what instance to redirect
	 * @param filter
	 *            any filters to apply
	 */
	public void redirectTo(Object id, Entity... filter);

}
