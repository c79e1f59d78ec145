/*
 * Contract for a cache that files a value under one or several cache keys and can lock or unlock a
 * value.
 */
package common.cache;

import java.util.Collection;

public interface IMultiCache<KeyType, Value extends MultiCacheValue<KeyType>> {

    public void save(CacheKey cacheKey, Value value);
    
    public void save(Collection<CacheKey> cacheKeys, Value value);
    
    public void lock(Value value);
    
    public void unlock(Value value);
    
}
