package common.name.composite;

import modules.common.iface.Setting;

/**
 * Load the value from a given setting, through a shortcut call to setting.get()
 * 
 *
 */
class SettingValueHolder extends NameValueHolder {

	private Setting setting;

	public SettingValueHolder(Setting setting) {
		this.setting = setting;
	}

	@Override
	public String get() {
		return setting.get();
	}
	
}
