/*
 * Fills groups one at a time, putting each item in the current group's first empty slot and moving
 * on only once that group is full.
 */
package algorithm.deal;

import java.util.Iterator;
import java.util.List;

/**
 *	<ul><li>Fyller till full => cluster</li></ul>
 */
public class ClusterDealer<T, S extends DealerGroup<T>> extends Dealer<T, S> {

	public List<S> deal(List<T> items, List<S> groups) {
		Iterator<S> it = groups.iterator();
		// An empty group list makes it.next() throw NoSuchElementException.
		S currentGroup = it.next();
		for(T o : items) {
			while(currentGroup.isFull()) {
				// Once the last group is full, the remaining items are left out.
				if(!it.hasNext()) return groups;
				currentGroup = it.next();
			}
			currentGroup.addObject(o, currentGroup.getFirstEmptySlot());
		}
		return groups;
	}

}
