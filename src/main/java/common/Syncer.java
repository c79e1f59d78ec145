/*
 * Hands out one lock object per key for use in synchronized blocks; entities and wrappers are
 * keyed by entity id, so separate instances of the same entity share a lock.
 */
package common;

import com.google.common.collect.MapMaker;

import java.util.concurrent.ConcurrentMap;

import modules.common.iface.Entity;

public class Syncer<T> {

	
	public static <E extends Entity> Syncer<E> forEntities() {
		return new Syncer<>();
	}

	public static <E extends EntityWrapper> Syncer<E> forEntityWrappers() {
		return new Syncer<>();
	}

	public static Syncer<String> forStrings() {
		return new Syncer<>();
	}
	
	private Syncer() { }
	
	private ConcurrentMap<Object, Object> locks = new MapMaker().weakValues().makeMap();

	public Object get(T e) {
		Object key = e;
		if (e instanceof Entity) {
			key = ((Entity) e).getId();
		}
		if (e instanceof EntityWrapper) {
			key = ((EntityWrapper) e).getEntity().getId();
		}
		Object newLock = new Object();
		// putIfAbsent makes concurrent callers receive the same object; weak values let an
		// unreferenced lock be dropped, so callers must hold it while synchronizing.
		Object lock = locks.putIfAbsent(key, newLock);
		if (lock == null) {
			return newLock;
		}
		return lock;
	}
	
	
}
