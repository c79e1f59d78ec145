/*
 * Walks the taints from the key's taint.getAll(), yielding the key itself for its own taint and,
 * for each other taint, a key with the same cup id and no ids.
 */
package common.cache;

import java.util.Iterator;

public class CacheKeyIterator {
	private Iterator<Taints> taints;

	private CacheKey tail;

	public CacheKeyIterator(CacheKey key) {
		tail = key;
		taints = key.taint.getAll().iterator();
	}

	public boolean isEmpty() {
		return !taints.hasNext();
	}

	public CacheKey next() {
		Taints t = taints.next();
		if (t == tail.taint)
			return tail;
		else
			return new CacheKey(tail.getCupId(), t, new int[0]);
	}

}
