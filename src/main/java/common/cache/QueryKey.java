/*
 * Map key for a cached query: two keys are equal when their query and parameter list are equal,
 * and the hash is computed once at construction.
 */
package common.cache;

import db.Query;
import db.QueryParameter;

import java.util.List;

public class QueryKey {
	Query query;
	List<QueryParameter> parameters;
	private int hashCode;
	
	public QueryKey(Query query, List<QueryParameter> parameters) {
		this.query = query;
		this.parameters = parameters;
		// The hash is fixed here, so the parameters list must not change afterwards or the key can
		// no longer be found in a hash map.
		this.hashCode = parameters.hashCode() + query.getId().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof QueryKey) {
			QueryKey qk = (QueryKey) obj;
			return qk.query.equals(query) && parameters.equals(qk.parameters);
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		return hashCode;
	}
	
	public List<CacheKey> getCacheKeys() {
		return query.getCacheKeys(parameters);
	}
	
	@Override
	public String toString() {
		// Shows the query text followed by the parameter list, for log output.
		return query.getQuery() + "(" + parameters + ")";
	}
}
