/*
 * Declares a single no-argument init method for implementing filters.
 */
package renterio.regman.manager.filters;

public interface InteractiveFilter {
	public void init();
}
