package common.name.composite;

import common.name.Name;
import common.name.Nameable;

import db.Query;

import modules.common.iface.Entity;

/**
 * Runs a Query to retrieve an entity, and fetches a label for it via the {@link Nameable} interface.
 *
 */
class EntityQueryNameHolder extends NameHolder {
	
	private Object[] parameters;
	private Query query;
	
	public EntityQueryNameHolder(Query query,Object... parameters) {
		this.parameters = parameters;
		this.query = query;
	}

	@Override
	public Name get() {
		Entity e = query.getEntity(parameters);
		if(e==null) {
			// If no entity is found, the holder's name is null and CompositeName moves on to its
			// next source.
			return null;
		}
		return new Nameable(e).getName();
	}
}
