/*
 * Abstract front for search, index, remove, has and clear operations on indexes chosen by
 * IndexKey, with one process-wide instance reached through me().
 */
package common.search.manager;

import common.context.Context;
import common.search.index.IndexKey;
import common.search.lucene.DocumentFactory;
import common.search.lucene.SearchHit;
import common.search.lucene.SearchHitFactory;

import java.io.Serializable;
import java.util.List;

public abstract class SearchManager {

	private static SearchManager instance;

	/**
	 * Fetches the manager from the Context on the first call and caches it, so later changes to
	 * the context's manager are not seen. The method is synchronized so that concurrent first
	 * calls share one instance.
	 */
	public static synchronized SearchManager me() {
		if (instance == null) {
			instance = Context.getContext().getSearchManager();
		}

		return instance;
	}

	public abstract <T extends Serializable> List<SearchHit<T>> search(
			SearchHitFactory<T> factory, IndexKey key, String query)
			throws SearchException;

	public abstract <T extends Serializable> void index(
			DocumentFactory<T> factory, IndexKey key, T... objects)
			throws SearchException;

	public abstract <T extends Serializable> void remove(
			DocumentFactory<T> factory, IndexKey key, T... objects)
			throws SearchException;

	public abstract <T extends Serializable> boolean has(
			DocumentFactory<T> factory, IndexKey key, T object)
			throws SearchException;

	public abstract void clear(IndexKey key) throws SearchException;


}
