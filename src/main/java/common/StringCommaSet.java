/*
 * A CommaSet of strings that trims surrounding whitespace from each element both when parsing and
 * when serializing.
 */
package common;

import modules.common.iface.Setting;

public class StringCommaSet extends CommaSet<String> {

	public StringCommaSet(Setting setting) {
		super(setting);
	}
	public StringCommaSet(String string) {
		super(string);
	}

	@Override
	protected String parse(String s) {
		return s.trim();
	}
	@Override
	protected String serialize(String t) {
		return t.trim();
	}
}
