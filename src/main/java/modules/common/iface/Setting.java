package modules.common.iface;

import java.util.Date;
import java.util.List;

public interface Setting {

	public String get();

	public void set(String content);
	
	/**
	 * getInt returns a primitive, so it cannot signal an unset value the way the Integer from
	 * getInteger can.
	 */
	public int getInt();
	
	/**
	 * Overloads of set are picked by the argument's static type. For example, 5 goes to set(int),
	 * 5L to set(long) and 5.0 to set(double).
	 */
	public void set(int p);
	
	public Integer getInteger();

	/**
	 * Returns true if there is a valid enum identifier here and if its value equals the supplied Enum
	 * @param value Enumeration to check for
	 * @return true if the supplied Enum value is active.
	 */
	public boolean isEnum(Enum<?> value);

	public <E extends Enum<?>> E getEnum(E eRROR);
	public <E extends Enum<?>> E getEnum(Class<E> enuC);
	public void setEnum(Enum<?> setting);

	public <T extends Enum<T>> List<T> getEnumList(Class<T> enuC);
	public <T extends Enum<T>> void  setEnumList(List<T> values);

	public boolean isTrue();
	
	public boolean isTrue(boolean defaultValue);

	public void set(boolean p);

	public long getLong();
	
	public void set(long p);
	
	public Date getDate();

	public void set(double p);

	public double getDouble();

	/**
	 * If no value is set in the setting
	 * @return {@code true} if a value has been set.
	 * {@code false} if no value has been set
	 */
	public boolean hasValue();

	/**
	 * Clear the setting, use with care!
	 */
	public void clear();

	/**
	 * Override possible null objects with empty settings, so inspection of setting values does not need checks for <code>null</code> and <code>Empty</code>-<code>Setting</code>
	 */
	public Setting safe();

}
