/*
 * Map from language code to a name in that language, built either by formatting a Name once and
 * reading it per language, or by giving every language the same text.
 */
package modules.web.api.model;

import common.name.Format;
import common.name.Name;

import java.util.HashMap;
import java.util.List;

import modules.common.iface.Language;
import modules.common.iface.Text;

public class ApiTranslatedName extends HashMap<String, String> {
	private static final long serialVersionUID = -6533005349656396695L;

	public ApiTranslatedName(Name n, String languages, Format format,
			List<Language> otherLanguages) {
		Text formatted = n.format(languages, format);
		// Only the languages listed get entries; if two share a code, the later one's value
		// overwrites the earlier.
		for (Language language : otherLanguages) {
			String name = formatted.get(language);
			put(language.getCode(), name);
		}
	}

	public ApiTranslatedName(String sameForAll, List<Language> langs) {
		for (Language language : langs) {
			put(language.getCode(), sameForAll);
		}
	}
}
