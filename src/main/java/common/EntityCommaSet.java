/*
 * Stores entities in a comma-separated setting by their ids and loads each one back through
 * EntityFactory, typed by clazz when one was given.
 */
package common;

import modules.EntityFactory;
import modules.common.iface.Setting;
import modules.common.impl.EntityImpl;

public class EntityCommaSet<T extends EntityImpl> extends CommaSet<T> {

	/**
	 * Optional; when null, parse uses the untyped lookup and casts its result unchecked.
	 */
	private Class<T> clazz;
	
	public EntityCommaSet(Class<T> clazz, Setting setting) {
		super(setting);
		this.clazz = clazz;
	}
	
	public EntityCommaSet(Setting setting) {
		super(setting);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected T parse(String s) {
		if(clazz != null) {
			return EntityFactory.get(Util.toInt(s), clazz);
		} else {
			return (T) EntityFactory.get(Util.toInt(s));
		}
	}

	@Override
	protected String serialize(T t) {
		return t.getId()+"";
	}

}
