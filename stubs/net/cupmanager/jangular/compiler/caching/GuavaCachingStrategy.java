/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular.compiler.caching;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/**
 * Keeps compiled templates in a Guava cache built from the given builder.
 */
public class GuavaCachingStrategy {
	private final Cache<Object, Object> cache;

	public GuavaCachingStrategy(CacheBuilder<Object, Object> builder) {
		cache = builder.build();
	}

	public Object get(Object key) {
		return cache.getIfPresent(key);
	}

	public void put(Object key, Object value) {
		cache.put(key, value);
	}
}
