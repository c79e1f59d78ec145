package common.name.composite;

import db.Query;

/**
 * A special NameValueHolder that checks if a given query finds at least one row.
 * In this case, it will set the key in the map to be "yes", otherwise there is no such key.
 */
class ExistsValueHolder extends NameValueHolder {
	
	private Query query;
	private Object[] parameters;
	
	public ExistsValueHolder(Query query,Object... parameters) {
		this.query = query;
		this.parameters = parameters;
	}

	@Override
	public String get() {
		return query.exist(parameters) ? "yes" : null;
	}
	
}
