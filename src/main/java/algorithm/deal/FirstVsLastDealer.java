/*
 * Splits the items at the midpoint and reverses the back half, then goes group by group adding one
 * front item and one back item. For example, items 1..8 with groups holding two give the pairs
 * (1,8), (2,7), (3,6), (4,5).
 */
package algorithm.deal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Pairs the first items with the last ones in each group. (1 vs N)
 */
public class FirstVsLastDealer<T, S extends DealerGroup<T>> extends Dealer<T, S> {

	public List<S> deal(List<T> items, List<S> groups) {
		Iterator<T> forward = new ArrayList<T>(items.subList(0, items.size()/2)).iterator();
		// With an odd count, the back half has one more item, so its last entry (the middle item)
		// is never dealt; e.g. with 1..5 the back order is 5,4,3 and 3 is left over.
		List<T> b = new ArrayList<T>(items.subList(items.size()/2, items.size()));
		Collections.reverse(b);
		Iterator<T> backward = b.iterator();
		while(forward.hasNext()) {
			for(S g : groups) {
				if(!forward.hasNext() || g.isFull()) break;
				g.addObject(forward.next(), g.getFirstEmptySlot());
				// A group that fills after its front item gets no back item in this pass.
				if(g.isFull()) break;
				g.addObject(backward.next(), g.getFirstEmptySlot());
			}
			if(areFull(groups)) {
				return groups;
			}
		}
		return groups;
	}

}
