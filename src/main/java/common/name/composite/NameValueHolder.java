/*
 * Lazy string value for a CompositeName entry. getValue() runs the subclass's get() once and
 * caches the result, null included. Static factories build the built-in holders.
 */
package common.name.composite;

import db.Query;

import modules.common.iface.Entity;
import modules.common.iface.Setting;

/**
 * A holder with a lazy implementation to compute the actual value of a CompositeNames "values"-map.
 */
public abstract class  NameValueHolder {

	/**
	 * Kept separate from value so that a null result is cached as well, and get() is not rerun.
	 */
	private boolean hasValue;
	private String value;
	
	public String getValue() {
		if(!hasValue) {
			value = get();
			hasValue = true;
		}
		return value;
	}

	public abstract String get();
	
	/**
	 * NOT_ZERO and NOT_EMPTY are both bit 1, so they are the same flag. BOOL2INT is bit 2 and can
	 * be ORed in.
	 */
	public static final int NOT_ZERO = 1, NOT_EMPTY = 1, BOOL2INT = 2;

	static boolean notEmpty(int flags) {
		return (flags&NOT_EMPTY)==NOT_EMPTY;
	}
	
	static boolean bool2int(int flags) {
		return (flags&BOOL2INT)==BOOL2INT;
	}

	/**
	 * Converts with toString() immediately, so value must be non-null.
	 * CompositeName.add(String,Object) checks for null before calling.
	 */
	public static NameValueHolder simple(Object value) {
		return new SimpleValueHolder(value.toString());
	}

	public static NameValueHolder setting(Entity entity,String key) {
		return new EntitySettingValueHolder(entity, key);
	}

	public static NameValueHolder setting(Entity entity,String key,int flags) {
		return new EntitySettingValueHolder(entity, key, flags);
	}

	public static NameValueHolder exists(Query query,Object... parameters) {
		return new ExistsValueHolder(query, parameters);
	}

	public static NameValueHolder queryValue(String column,Query query,Object... parameters) {
		return new QueryValueHolder(column, query, parameters);
	}
	
	public static NameValueHolder setting(Setting setting) {
		return new SettingValueHolder(setting);
	}

}
