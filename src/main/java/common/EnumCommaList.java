/*
 * Stores enum constants in a comma list by name; a stored name with no matching constant makes
 * valueOf throw IllegalArgumentException.
 */
package common;

import modules.common.iface.Setting;

public class EnumCommaList<T extends Enum<T>> extends CommaList<T> {

	private Class<T> clazz;
	public EnumCommaList(Class<T> clazz, Setting setting) {
		super(setting);
		this.clazz = clazz;
	}

	@Override
	protected T parse(String s) {
		return Enum.valueOf(clazz, s);
	}

	@Override
	protected String serialize(T t) {
		return t.toString();
	}

}
