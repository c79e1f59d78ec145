/*
 * Contract for a named test that decides whether a template passes.
 */
package renterio.settings.dialog;

import renterio.settings.ITemplate;

public interface FilterPredicate {
	public String getName();
	public boolean filter(ITemplate template);
}
