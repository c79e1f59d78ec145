/*
 * Takes the groups in list order and deals items to them in growing batches. Each batch is filled
 * round robin until its groups are full or the items run out. The caller's group list is returned
 * with its order unchanged.
 */
package algorithm.deal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dealer that deals items in order to batches of groups whose size doubles each round (1, 2, 4, ...).
 * Each batch is filled round robin before moving on to the next one.
 */
public class LMDealer<T, S extends DealerGroup<T>> extends Dealer<T, S> {

	public List<S> deal(List<T> items, List<S> groups) {
		// Items and groups are copied before remove(0) is used on them, so the caller's lists stay
		// untouched; a fixed-size list such as one from Arrays.asList would otherwise throw.
		items = new ArrayList<T>(items);
		List<S> tmp = groups;
		groups = new ArrayList<S>(groups);
		List<S> currentGroups = new ArrayList<S>();
		int size = 1;
		while(!items.isEmpty() && !groups.isEmpty()) {
			currentGroups.clear();
			for(int i = 0; i < size && !groups.isEmpty(); i++)
				currentGroups.add(groups.remove(0));
			internal_deal(items, currentGroups);
			size *= 2;
		}
		return tmp;
	}

	/**
	 * Repeats passes over the batch until a full pass adds nothing or no items remain.
	 */
	private void internal_deal(List<T> items, List<S> groups) {
		boolean isFull = false;
		while(!isFull && !items.isEmpty()) {
			isFull = true;
			for(S group : groups) {
				if(items.isEmpty()) break;
				if(!group.isFull()) {
					T item = items.remove(0);
					group.addObject(item, group.getFirstEmptySlot());
					isFull = false;
				}
			}
		}
	}

	/**
	 * With 22 items and six groups of four: group 0 gets 1-4; groups 1 and 2 alternate to get
	 * 5,7,9,11 and 6,8,10,12; the last three groups share 13-22, so group 3 gets 13,16,19,22,
	 * group 4 gets 14,17,20 and group 5 gets 15,18,21.
	 */
	public static void main(String[] args) {
		List<Integer> items = Arrays.asList(1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22);
		final List<DealerGroup<Integer>> groups = new ArrayList<DealerGroup<Integer>>();
		for(int i = 0; i < 6; i++) {
			final int j = i;
			groups.add(new DealerGroup<Integer>() {
				List<Integer> items = new ArrayList<Integer>();
				public void addObject(Integer object, int index) {
					items.add(index, object);
				}

				public int getFirstEmptySlot() {
					return items.size();
				}

				public int getSize() {
					return 4;
				}

				public boolean isFull() {
					return items.size() >= 4;
				}

				public String toString() {
					return j + "=>{{"+items.toString()+"}}";
				}
			});
		}
		System.out.println(groups);
		new LMDealer<Integer, DealerGroup<Integer>>().deal(items, groups);
		System.out.println(groups);
	}
}
