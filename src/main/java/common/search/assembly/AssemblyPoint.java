/*
 * Contract for one step that adds boxes to a shared search result.
 */
package common.search.assembly;

import common.cache.CacheSession;
import common.search.SearchData;
import common.search.result.SearchResult;

public interface AssemblyPoint {

	public void assemble(SearchData data, SearchResult result, CacheSession cacheSession); 
	
}
