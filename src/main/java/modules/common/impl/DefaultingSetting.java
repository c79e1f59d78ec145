/*
 * Wraps another Setting so reads fall back to a default when the wrapped value is missing, while
 * writes go straight to the wrapped setting.
 */
package modules.common.impl;

import com.google.common.base.Supplier;

import common.Util;

import modules.common.iface.Setting;

import org.apache.commons.lang.StringUtils;

public class DefaultingSetting extends AbstractSettingImpl {
	private Setting setting;
	private String def;
	private Supplier<String> defSupplier;

	public DefaultingSetting(Setting setting, String def) {
		this.setting = setting;
		this.def = def;
	}

	public DefaultingSetting(Setting setting, Supplier<String> def) {
		this.setting = setting;
		this.defSupplier = def;
	}

	@Override
	public String doGet() {
		// With a supplier, a null, empty or whitespace-only value triggers a fresh supplier call
		// on every read.
		if (defSupplier != null) {
			String s = setting.get();
			if (StringUtils.isBlank(s)) {
				s = defSupplier.get();
			}
			return s;
		} else {
			return Util.coalesceString(setting.get(), def);
		}
	}

	@Override
	public void doSet(String value) {
		setting.set(value);
	}

}
