/*
 * Lazily created single SearchCache mapping SearchData to SearchData. It is registered with
 * CacheManager at search priority on first use of me().
 */
package common.search;

import common.cache.CacheManager;
import common.cache.MultiCache;

public class SearchCache extends MultiCache<SearchData,SearchData>
{
    private static SearchCache instance;

public static SearchCache me()
{
    if(instance==null)
    {
        instance = new SearchCache();
        CacheManager.me().register(instance, CacheManager.CacheListenerPriorities.search);
    }
    return instance;
}

public String showContent()
{
    // Returns the toString of valueSet, inherited from MultiCache.
    return this.valueSet.toString();
}
}
