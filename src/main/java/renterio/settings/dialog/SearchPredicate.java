/*
 * Contract for testing a template against search text and a compiled pattern.
 */
package renterio.settings.dialog;

import renterio.settings.ITemplate;

public interface SearchPredicate {
	public boolean matches(ITemplate template, String original, String compiled);
}
