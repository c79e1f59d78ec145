/*
 * Shares SWT resources by reference count under a key made of the resource class and a caller key.
 * A caller checks has: if the key is cached it calls allocate. If not, has reserves the key, and
 * the caller either offers a new resource, which is stored with count one and releases the
 * reservation, or calls unlock. Other threads asking has for a reserved key wait until then.
 * dispose counts down and frees the resource at zero.
 */
package renterio.util;

import common.log.Logga;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.graphics.Resource;

public class ResourceManager {
	
	private static class ResourceHolder {
		private Resource resource;
		private Object key;
		/**
		 * Starts at 0; offer raises it to 1 before storing.
		 */
		private int counter;
		
		public ResourceHolder(Object key, Resource resource) {
			this.resource = resource;
			this.key = key;
		}

		public void allocate() {
			counter++;
		}

		public boolean dispose() {
			counter--;
			if (counter == 0) {
				resource.dispose();
				return true;
			}
			return false;
		}

		public Resource getResource() {
			return resource;
		}

		public ResourceKey getResourceKey() {
			return new ResourceKey(resource.getClass(), key);
		}
	}
	private static class ResourceKey {
		private Class<? extends Resource> clazz;
		private Object key;
		
		public ResourceKey(Class<? extends Resource> clazz, Object key) {
			this.clazz = clazz;
			this.key = key;
		}

		@Override
		public int hashCode() {
			// key must be non-null, because hashCode and equals call into it.
			return this.clazz.hashCode() + this.key.hashCode();
		}
		
		@Override
		public boolean equals(Object object) {
			if (object instanceof ResourceKey)
				return ((ResourceKey) object).clazz.equals(this.clazz) && ((ResourceKey) object).key.equals(key);
			else
				return false;
		}
	}

	private Map<ResourceKey, ResourceHolder> holdersByKey = new HashMap<ResourceKey, ResourceHolder>();
	private Map<Resource, ResourceHolder> holdersByResource = new HashMap<Resource, ResourceHolder>();
	
	/**
	 * All map access synchronizes on this object, so reservation checks and map updates share one
	 * monitor.
	 */
	private class Locks {
		private Set<ResourceKey> locks = new HashSet<ResourceManager.ResourceKey>();
		
		public synchronized void test(ResourceKey key) {
			while (locks.contains(key)) {
				try {
					// Interruption is logged and the wait continues.
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Only a missing key is reserved; a cached key passes through.
			if (!holdersByKey.containsKey(key)) {
				locks.add(key);
			}
		}

		public synchronized void unlock(ResourceKey key) {
			locks.remove(key);
			notifyAll();
		}
	}
	
	private Locks locks = new Locks();

	public boolean has(Class<? extends Resource> clazz, Object key) {
		ResourceKey resourceKey = new ResourceKey(clazz, key);
		locks.test(resourceKey);
		synchronized (locks) {
			if (holdersByKey.containsKey(resourceKey))
				return true;
		}
		return false;
	}
	
	public <T extends Resource> T allocate(Class<T> clazz, Object key) {
		synchronized (locks) {
			// Valid only after has returned true for the same class and key.
			holdersByKey.get(new ResourceKey(clazz, key)).allocate();
			return (T) holdersByKey.get(new ResourceKey(clazz, key)).getResource();
		}
	}
	
	public void offer(Object key, Resource resource) {
		Logga.Debug("ResourceManager", "New resource, " + resource.getClass() + ":" + key);
		ResourceHolder holder = new ResourceHolder(key, resource);
		holder.allocate();
		synchronized (locks) {
			// Stored under the runtime class, so has must have been called with that exact class
			// for the release below to match.
			holdersByKey.put(new ResourceKey(resource.getClass(), key), holder);
			holdersByResource.put(resource, holder);
		}
		locks.unlock(new ResourceKey(resource.getClass(), key));
	}

	public void dispose(Resource resource) {
		synchronized (locks) {
			ResourceHolder holder = holdersByResource.get(resource);
			// A resource that was never offered is disposed at once.
			if (holder == null) {
				resource.dispose();
			} else if (holder.dispose()) {
				holdersByResource.remove(holder.getResource());
				holdersByKey.remove(holder.getResourceKey());
			}
		}
	}

	public void unlock(Class<? extends Resource> clazz, Object key) {
		locks.unlock(new ResourceKey(clazz, key));
	}
}
