/*
 * Anything that can look up a Setting by an enum key.
 */
package modules.common.iface;

public interface SettingsContainer {
	Setting getSetting(Enum setting);

}
