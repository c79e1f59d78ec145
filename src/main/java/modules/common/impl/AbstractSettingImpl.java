/*
 * Stores a setting as a single string. Subclasses supply doGet and doSet, get and set delegate to
 * them, and each typed accessor converts to or from that string, so every read and write, typed or
 * not, reaches the subclass through those two methods.
 */
package modules.common.impl;

import common.Util;

import java.util.Date;
import java.util.List;

import modules.common.iface.Setting;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractSettingImpl implements Setting{
	
	protected abstract String doGet();
	protected abstract void doSet(String value);
	
	/**
	 * Returns a NEW setting instance backed by this setting
	 * that only writes a value when it differs from the stored one.
	 */
	@Override
	public Setting safe() {
		// The wrapper reads the current value through the outer doGet and calls the outer doSet
		// only when the new value differs. StringUtils.equals treats two nulls as equal, so
		// setting null over null writes nothing.
		return new AbstractSettingImpl() {
			@Override
			protected void doSet(String value) {
				final String v = doGet();
				if(!StringUtils.equals(v, value))
					AbstractSettingImpl.this.doSet(value);
			}
			@Override
			protected String doGet() {
				return AbstractSettingImpl.this.doGet();
			}
		};
	}
	
	@Override
	public String get() {
		String value = doGet();
		return value;
	}
	
	@Override
	public void set(String value) {
		doSet(value);
	}
	
	/**
	 * A missing or non-numeric value gives 0, so callers cannot tell it from a stored "0";
	 * getInteger returns null in that case instead.
	 */
	public int getInt() {
		String s = get();
		if(Util.isNumeric(s))
			return Util.toInt(s);
		return 0;
	}
	
	public Integer getInteger() {
		String s = get();
		if(Util.isNumeric(s))
			return Util.toInt(s);
		return null;
	}

	public boolean hasValue() {
		String value = get();
		return (value != null) && !value.isEmpty();
	}
	
	/**
	 * Afterwards hasValue reports false, because the stored string is empty.
	 */
	public void clear() {
		set("");
	}
	
	public void set(int value) {
		set(""+value);
	}

	public boolean isTrue() {
		return Util.toBoolean(get());
	}
	
	public boolean isTrue(boolean defaultValue) {
		if(hasValue())
			return isTrue();
		return defaultValue;
	}

	public boolean isEnum(Enum<?> e) {
		return e.toString().equals(get());
	}
	
	public void setEnum(Enum<?> e) {
		set(e.name());
	}
	
	public <E extends Enum<?>> E getEnum(E defaultValue) {
		return Util.toEnum(get(), defaultValue);
	}
	
	public <T extends Enum<T>> List<T> getEnumList(Class<T> enumClass){
		return Util.toEnumListStrict(get(), enumClass);
	}
	
	public <T extends Enum<T>> void setEnumList(List<T> enumList){
		set(Util.join(enumList, ","));
	}
	
	public <E extends Enum<?>> E getEnum(Class<E> cl) {
		return Util.toEnumStrict(get(), cl);
	}

	public void set(boolean value) {
		set(""+value);
	}
	
	public long getLong() {
		String s = get();
		return Util.toLong(s);
	}
	
	/**
	 * The string is read as epoch milliseconds, e.g. "1000" gives one second after the epoch; with
	 * no value the result is null.
	 */
	public Date getDate() {
		if(hasValue())
			return new Date(getLong());
		return null;
	}
	
	public void set(long value) {
		set(""+value);
	}
	
	public double getDouble() {
		String s = get();
		return Util.toDouble(s);
	}
	
	public void set(double value) {
		set(""+value);
	}

}
