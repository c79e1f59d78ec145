/*
 * Checked exception wrapping whatever failure a search-manager operation hit.
 */
package common.search.manager;

public class SearchException extends Exception {
	
	private static final long serialVersionUID = -1950818077703609524L;

	public SearchException(Throwable t) {
		super(t);
	}
}
