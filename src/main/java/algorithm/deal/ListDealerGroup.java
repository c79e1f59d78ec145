/*
 * Adapts a list as a dealer group that appends each item at the end; its size is the current
 * length, so it grows as items are added.
 */
package algorithm.deal;

import java.util.List;

/**
 * A deal group that consists of a list
 */
public class ListDealerGroup<T> implements DealerGroup<T> {
	private List<T> list;

	public ListDealerGroup(List<T> list) {
		this.list = list;
	}

	public int getSize() {
		return list.size();
	}

	public int getFirstEmptySlot() {
		return list.size();
	}

	public void addObject(T object, int index) {
		list.add(index, object);
	}

	public boolean isFull() {
		// Never full, so a dealer keeps adding to this group until it runs out of items.
		return false;
	}
}
