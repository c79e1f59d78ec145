/*
 * Holds values in a tree whose paths are the components of CacheKeys, plus a flat map from each
 * value's own key to the value. save walks the key's iterator down the tree, creates nodes as
 * needed, and files the value at the end node and in valueSet. clear walks the same path, drops
 * the values at each node it passes, and at the path's end drops everything below. lock and unlock
 * mark a value's key as busy, and has waits briefly on a busy key. The methods that touch this
 * state synchronize on the cache, and handle goes through the synchronized clear.
 */
package common.cache;

import common.context.Context;
import common.context.DeveloperWebContext;
import common.log.Logga;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MultiCache<KeyType, Value extends MultiCacheValue<KeyType>> implements CacheManagerListener, IMultiCache<KeyType, Value> {

    public static boolean debug = true;

    private class MultiCacheTreeNode {

        private Set<Value> values = new HashSet<Value>();
        private Map<CacheKey, MultiCacheTreeNode> children = new HashMap<CacheKey, MultiCacheTreeNode>();

        public MultiCacheTreeNode() {

        }

        /**
         * A value saved under several keys sits in several nodes as the same object.
         */
        public void save(CacheKeyIterator iterator, Value value) {
            if (iterator.isEmpty()) {
                values.add(value);
            } else {
                CacheKey cacheKey = iterator.next();

                MultiCacheTreeNode child = children.get(cacheKey);

                if (child == null) {
                    child = new MultiCacheTreeNode();
                    children.put(cacheKey, child);
                }

                child.save(iterator, value);
            }
        }

        /**
         * Values at every node on the path are dropped, not only at its end, so a value filed
         * under a shorter prefix goes too. The nodes themselves stay in the tree.
         */
        public void clear(CacheKeyIterator iterator) {
            if (verbose) {
                for (Value value : values)
                    Logga.Debug("MultiCache", "Cleared value " + value);
            }

            // Removal uses the value's own key, so valueSet loses the entry even while the value
            // is still filed under other tree paths.
            for (Value value : values)
                valueSet.remove(value.getMultiCacheKey());

            values.clear();

            if (iterator.isEmpty()) {
                for (MultiCacheTreeNode child : children.values())
                    child.clear(iterator);
            } else {
                CacheKey cacheKey = iterator.next();

                MultiCacheTreeNode child = children.get(cacheKey);

                if (child != null)
                    child.clear(iterator);
            }
        }
    }

    private MultiCacheTreeNode root;
    protected Map<KeyType, Value> valueSet;
    private boolean verbose;

    public MultiCache(Map<KeyType, Value> valueSet) {
        this.valueSet = valueSet;

        root = new MultiCacheTreeNode();

        verbose = Context.getContext() instanceof DeveloperWebContext;
    }

    public MultiCache() {
        this(new HashMap<KeyType, Value>());
    }

    private Set<KeyType> locks = new HashSet<>();

    @Override
    public synchronized void save(CacheKey cacheKey, Value value) {
        root.save(cacheKey.iterator(), value);
        valueSet.put(value.getMultiCacheKey(), value);
    }

    @Override
    public synchronized void save(Collection<CacheKey> cacheKeys, Value value) {
        for (CacheKey key : cacheKeys)
            save(key, value);
    }

    public synchronized void clear(CacheKey key) {
        root.clear(key.iterator());
    }

    public synchronized boolean has(Value page) {
        long time = System.currentTimeMillis();
        // wait releases the monitor so that unlock can run. The loop gives up about 1000 ms after
        // the call and then reports presence either way.
        while (locks.contains(page.getMultiCacheKey()) && System.currentTimeMillis() < time + 1000) {
            try {
                wait(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return valueSet.containsKey(page.getMultiCacheKey());
    }

    public synchronized Value getOriginal(Value page) {
        return valueSet.get(page.getMultiCacheKey());
    }

    @Override
    public void handle(CacheKey key) {
        clear(key);
    }

    @Override
    public synchronized void lock(Value value) {
        locks.add(value.getMultiCacheKey());
    }

    @Override
    public synchronized void unlock(Value value) {
        locks.remove(value.getMultiCacheKey());
        notifyAll();
    }

    @Override
    public synchronized void reset() {
        // Replacing the root drops the whole tree at once, and notifyAll wakes any has caller
        // waiting on a lock that was just cleared.
        root = new MultiCacheTreeNode();
        valueSet.clear();
        locks.clear();
        notifyAll();
    }

}
