/*
 * A Setting whose value is read and written as a constant of enum type E.
 */
package modules.common.iface;

public interface EnumSetting<E extends Enum> extends Setting {

	public E getEnum();

	public void set(E enuM);

}
