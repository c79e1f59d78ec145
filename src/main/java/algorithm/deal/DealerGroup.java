package algorithm.deal;

/**
 * An interface to make it possible to create groups on top of other collections, not
 * only lists.
 */
public interface DealerGroup<T> {

	public int getSize();

	/**
	 * Get the first empty slot, i.e. the index to the position that can be filled
	 */
	public int getFirstEmptySlot();

	public void addObject(T object, int index);
	public boolean isFull();
}
