/*
 * Resolves an entity's Name lazily from its id. get() loads the entity through EntityFactory, as a
 * given implementation class when one is set, and takes the label from Nameable.
 */
package common.name.composite;

import common.name.Name;
import common.name.Nameable;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.impl.EntityImpl;

/**
 * Fetches a label for an entity via the {@link Nameable} interface.
 */
class EntityNameHolder extends NameHolder {
	
	public int entityId;
	/**
	 * Null makes get() load the entity by id alone. TeamNameHolder reads this field to choose its
	 * own lookup.
	 */
	public Class<? extends EntityImpl> clazz = null;
	
	public EntityNameHolder(int entityId) {
		this.entityId = entityId;
	}
	
	public EntityNameHolder(int entityId,Class<? extends EntityImpl> clazz) {
		this.entityId = entityId;
		this.clazz = clazz;
	}

	@Override
	public Name get() {
		if(clazz==null) {
			Entity e = EntityFactory.get(entityId);
			return new Nameable(e).getName();
		} else {
			Entity e = EntityFactory.get(entityId,clazz);
			return new Nameable(e).getName();			
		}
	}
}
