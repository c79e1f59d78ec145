package algorithm.deal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Spreads items as even as possible
 *
 * <ul><li>Fyller genomsnittligt, d.v.s slot 1 group 1, group 2 ... Ingen class inbland</li>
 *      <li>As uniform distribution as possible</li></ul>
 */
public class DistributeDealer<T, S extends DealerGroup<T>> extends Dealer<T, S> {

	public List<S> deal(List<T> items, List<S> groups) {
		// Holds each group's credit, keyed by the group's equals and hashCode. Each visit adds
		// size/smallest and each item placed costs 1.
		Map<S, Double> map = new HashMap<S, Double>();
		Iterator<S> it = new CircularIterator<S>(groups);

		/**
		 * Faktorn jag beräknar blir lite fucked upp när grupperna har olika antal laguttagningar, så jag
		 * beräknar den där men normaliserar den i nämnaren.
		 */
		int smallest = getSmallestSize(groups);
		S currentGroup = null;
		for(T o : items) {
			// Moves on while the group has less than one credit or is full. When every group is
			// full, the remaining items are dropped.
			while(currentGroup == null || map.get(currentGroup) < 1 || currentGroup.isFull()) {
				if(areFull(groups)) return groups;

				currentGroup = it.next();
				if(map.get(currentGroup) == null) map.put(currentGroup, new Double(0));
				// Uses integer division. With sizes 8 and 4 the larger group gains 2 per round;
				// with sizes 6 and 4 it gains only 1.
				map.put(currentGroup, new Double(map.get(currentGroup) + currentGroup.getSize() / smallest));
			}
			currentGroup.addObject(o, currentGroup.getFirstEmptySlot());
			map.put(currentGroup, new Double(map.get(currentGroup) - 1));
		}
		return groups;
	}

	private int getSmallestSize(List<S> groups) {
		int smallest = groups.get(0).getSize();
		for(S g : groups)
			if(g.getSize() < smallest)
				smallest = g.getSize();
		return smallest;
	}

	/**
	 * Starts again from the front of the list after the last element. hasNext is always true and
	 * remove does nothing.
	 */
	private static class CircularIterator<U> implements Iterator<U> {
		private List<U> list;
		private Iterator<U> iterator;

		public CircularIterator(List<U> list) {
			this.list = list;
		}

		public boolean hasNext() {
			return true;
		}

		public void remove() {}

		public U next() {
			if(iterator == null || !iterator.hasNext()) iterator = list.iterator();
			return iterator.next();
		}
	}
}
