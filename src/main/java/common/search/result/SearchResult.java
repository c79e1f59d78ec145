/*
 * Collects search boxes into groups and keeps the search data, plus, when given, the data of an
 * earlier query that this result came from. Groups sit in a TreeMap, so getGroups yields them in
 * enum declaration order. cacheMe records a key and saves the current data in the shared search
 * cache.
 */
package common.search.result;

import common.cache.CacheKey;
import common.search.SearchCache;
import common.search.SearchData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SearchResult
{

	public static enum SearchBoxGroups
	{
		club, playoffs, location, category, versus, arena, page, nation
	}

	private Map<SearchBoxGroups, List<SearchBox>> map;

	private SearchData cacheData;
	private SearchData data;
	private Set<CacheKey> cacheKeys;

	public SearchResult(SearchData data)
	{
		map = new TreeMap<SearchBoxGroups, List<SearchBox>>();
		cacheKeys = new HashSet<CacheKey>();
		this.data = data;
	}

	public SearchResult(SearchData original, SearchData data)
	{
		this(data);
		this.cacheData = original;
	}

	public boolean isCached()
	{
		// True only when earlier data was given and its query text differs from the current one,
		// so with the one-argument constructor it is false.
		return cacheData != null && !cacheData.getOriginalQuery().equals(data.getOriginalQuery());
	}

	public String getOriginalQuery()
	{
		// Needs the two-argument constructor, because cacheData is otherwise null and this call
		// throws.
		return cacheData.getOriginalQuery();
	}

	public void cacheMe(CacheKey key)
	{
		cacheKeys.add(key);
		SearchCache.me().save(key, data);
	}

	public SearchData getData()
	{
		return data;
	}

	public void add(SearchBoxGroups group, SearchBox part)
	{
		if(!map.containsKey(group))
		{
			map.put(group, new ArrayList<SearchBox>());
		}
		map.get(group).add(part);
	}

	public Set<SearchBoxGroups> getGroups()
	{
		return map.keySet();
	}

	public List<SearchBox> getBoxes(SearchBoxGroups group)
	{
		// Returns null for a group that has had no boxes added.
		return map.get(group);
	}

}
