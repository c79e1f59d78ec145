/*
 * Base for dealers that put items into DealerGroup slots; the varargs overload wraps the groups in
 * a list and delegates.
 */
package algorithm.deal;

import java.util.Arrays;
import java.util.List;

/**
 * Fyllare, d.v.s fyller gruppernas slots med items.
 */
public abstract class Dealer<T, S extends DealerGroup<T>> {

	public abstract List<S> deal(List<T> items, List<S> groups);

	public List<S> deal(List<T> items, S... groups) {
		return deal(items, Arrays.asList(groups));
	}

	protected boolean areFull(List<S> groups) {
		// Starts true and ANDs each group in, so an empty list counts as full.
		boolean result = true;
		for(S g : groups) {
			result &= g.isFull();
		}
		return result;
	}
}
