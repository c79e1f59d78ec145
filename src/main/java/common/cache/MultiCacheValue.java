/*
 * Supplies the key under which a multi-cache indexes and locks each value.
 */
package common.cache;

public interface MultiCacheValue<KeyType> {

    public KeyType getMultiCacheKey();

}
