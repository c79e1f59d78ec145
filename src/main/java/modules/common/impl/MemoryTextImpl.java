/*
 * Holds a text's translations in a HashMap keyed by language, entirely in memory, and answers Text
 * lookups from that map. The copy constructor snapshots another Text's values, and the calls
 * without a language read or write the entry under LanguageImpl.getDefault().
 */
package modules.common.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Language;
import modules.common.iface.Text;

public class MemoryTextImpl implements Text {

	private Map<Language, String> texts = new HashMap<Language, String>();

	/**
	 * Copies each language's current text, so later changes to the source are not seen here.
	 */
	public MemoryTextImpl(Text text) {
		for (Language l : text.getLanguages()) {
			texts.put(l, text.get(l));
		}

	}

	public MemoryTextImpl() {
	}

	/**
	 * Get text for language or null if not found.
	 */
	public String get(Language lang) {
		return texts.get(lang);
	}

	/**
	 * List all avalable languages
	 */
	public List<Language> getLanguages() {
		// Returns a new list from the map's keys, in HashMap order with no fixed sort; changing it
		// leaves the stored texts untouched.
		return new ArrayList<Language>(texts.keySet());
	}

	/**
	 * Get the text for the default language.
	 */
	public String get() {
		return texts.get(LanguageImpl.getDefault());
	}

	public int getId() {
		return 0;
	}

	public void set(Language lang, String text) {
		texts.put(lang, text);
	}

	public void set(String text) {
		set(LanguageImpl.getDefault(),text);
	}

	@Override
	public String getKey() {
		return "Memory";
	}

	@Override
	public boolean has(Language lang) {
		return texts.containsKey(lang);
	}
}
