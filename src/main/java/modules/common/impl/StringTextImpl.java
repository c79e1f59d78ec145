/*
 * Adapts a fixed string to the Text interface: every language gets the same string, which also
 * serves as the key. The id is 0, has is true for any language, and both setters do nothing.
 */
package modules.common.impl;

import java.util.List;

import modules.common.iface.Language;
import modules.common.iface.Text;

public class StringTextImpl implements Text {
	
	private String text;
	
	public StringTextImpl(String text) {
		this.text = text;
	}

	@Override
	public String get(Language lang) {
		return text;
	}

	@Override
	public List<Language> getLanguages() {
		return LanguageImpl.getAll.getEntities(Language.class);
	}

	@Override
	public String get() {
		return text;
	}

	@Override
	public int getId() {
		return 0;
	}

	@Override
	public void set(Language lang, String text) {
	}

	@Override
	public void set(String text) {
	}

	@Override
	public String getKey() {
		return text;
	}

	@Override
	public boolean has(Language lang) {
		return true;
	}

}
