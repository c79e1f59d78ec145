/*
 * Runs a query with fixed parameters and returns the named column of the first row, or null when
 * the query returns no rows.
 */
package common.name.composite;

import db.DataSet;
import db.Query;

/**
 * Runs a query and returns a single value.
 * 
 */
class QueryValueHolder extends NameValueHolder {
	
	private Query query;
	private String column;
	private Object[] parameters;
	
	public QueryValueHolder(String column,Query query,Object... parameters) {
		this.query = query;
		this.column = column;
		this.parameters = parameters;
	}

	@Override
	public String get() {
		DataSet ds = query.runQuery(parameters);
		// Only the first row is read; any further rows are ignored.
		if(ds.next()) {
			return ds.getString(column);
		}
		return null;
	}
}
