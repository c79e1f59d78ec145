/*
 * Wraps another Setting, passes plain reads and writes through to it and adds conversion between
 * the stored text and enum constants. The enum class and optional default fixed at construction
 * drive getEnum and isEnum. The generic getEnum and getEnumList overloads instead parse with Util
 * helpers against the type they are given.
 */
package modules.common.impl;

import common.Util;

import java.util.Date;
import java.util.List;

import modules.common.iface.EnumSetting;
import modules.common.iface.Setting;

public class EnumSettingImpl<E extends Enum<E>> implements EnumSetting<E> {

    private Class<E> enumClass;
    private Setting setting;
    private E defaultValue;

    public EnumSettingImpl(Class<E> enumClass, Setting setting) {
        this.enumClass = enumClass;
        this.setting = setting;
    }

    public EnumSettingImpl(Setting setting, E e) {
        this.enumClass = e.getDeclaringClass();
        this.defaultValue = e;
        this.setting = setting;
    }

    /**
     * Null or empty text yields defaultValue, which stays null when the class-only constructor was
     * used. Other text goes to Enum.valueOf, which throws IllegalArgumentException for an unknown
     * name.
     */
    @Override
    public E getEnum() {
        String val = setting.get();
        if (val == null || val.isEmpty()) {
            return defaultValue;
        }
        return Enum.valueOf(enumClass, val);
    }

    @Override
    public <E extends Enum<?>> E getEnum(E defaultValue) {
        return Util.toEnum(this.get(), defaultValue);
    }

    @Override
    public <E extends Enum<?>> E getEnum(Class<E> cl) {
        return Util.toEnumStrict(this.get(), cl);
    }

    @Override
    public <T extends Enum<T>> List<T> getEnumList(Class<T> enumClass) {
        return Util.toEnumListStrict(this.get(), enumClass);
    }

    @Override
    public <T extends Enum<T>> void setEnumList(List<T> enumList) {
        this.set(Util.join(enumList, ","));
    }

    /**
     * Writes toString(), while getEnum parses with valueOf, which matches name(); a value reads
     * back only when its toString returns the name. setEnum writes name() instead.
     */
    @Override
    public void set(E value) {
        setting.set(value.toString());
    }

    @Override
    public void setEnum(Enum<?> e) {
        set(e.name());
    }

    @Override
    public String get() {
        return setting.get();
    }

    @Override
    public double getDouble() {
        return setting.getDouble();
    }

    @Override
    public int getInt() {
        return setting.getInt();
    }

    @Override
    public Integer getInteger() {
        return setting.getInteger();
    }

    @Override
    public long getLong() {
        return setting.getLong();
    }

    @Override
    public Date getDate() {
        return setting.getDate();
    }

    @Override
    public boolean hasValue() {
        return setting.hasValue();
    }

    /**
     * Stores "", which getEnum reads back as the default value.
     */
    @Override
    public void clear() {
        this.set("");
    }

    @Override
    public boolean isTrue() {
        return setting.isTrue();
    }

    @Override
    public boolean isTrue(boolean defaultValue) {
        if (this.hasValue()) {
            return isTrue();
        } else {
            return defaultValue;
        }
    }

    @Override
    public void set(boolean value) {
        setting.set(value);
    }

    @Override
    public void set(double amount) {
        setting.set(amount);
    }

    @Override
    public void set(int value) {
        setting.set(value);
    }

    @Override
    public void set(long value) {
        setting.set(value);
    }

    @Override
    public void set(String value) {
        setting.set(value);
    }

    @Override
    public boolean isEnum(Enum<?> e) {
        return getEnum() == e;
    }

    /**
     * The wrapper is built with the class-only constructor, so its getEnum has no default value.
     */
    @Override
    public Setting safe() {
        return new EnumSettingImpl<>(enumClass, setting.safe());
    }
}
