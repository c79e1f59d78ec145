package common.name.composite;

import common.name.Name;

import db.Query;

import modules.common.impl.EntityImpl;

/**
 * A NameHolder keeps a name and returns it lazily when the CompositeName
 * requests it to be returned.
 * </br></br>
 * When an implementor of this interface has been defined the "get()" method
 * determines how the name of the NameHolder is constructed.
 * 
 * 
 */

public abstract class NameHolder {
	
	private Name name;
	private boolean hasName;
	
	/**
	 * get() runs at most once per holder. A null result is cached too, and every later key then
	 * returns null.
	 */
	public String getString(String key) {
		if(!hasName) {
			name = get();
			hasName = true;
		}
		if(name==null) {
			return null;
		}
		return name.get(key);
	}

	public abstract Name get();
	
	// ---------------------------------------
	// STATICAL GETTERS FOR BUILT-IN HOLDERS
	// ---------------------------------------
	
	public static NameHolder entity(int entityId) {
		return new EntityNameHolder(entityId);
	}

	public static NameHolder entity(int entityId,Class<? extends EntityImpl> clazz) {
		return new EntityNameHolder(entityId,clazz);
	}
	
	/**
	 * Delivers the per-category team name when clazz is TeamImpl, and the plain entity name
	 * otherwise.
	 */
	public static NameHolder team(int entityId,int categoryId,Class<? extends EntityImpl> clazz) {
		return new TeamNameHolder(entityId,categoryId,clazz);
	}
	
	public static NameHolder entity(Query query,Object... paremeters) {
		return new EntityQueryNameHolder(query, paremeters);
	}
	
	public static NameHolder address(int entityId) {
		return new AddressNameHolder(entityId);
	}
	
	public static NameHolder simple(Name name) {
		return new SimpleNameHolder(name);
	}
	
	

}
