package common.translation;

import java.util.HashMap;
import java.util.Map;

/**
 * A class describing the JSON translation file format for language files.
 * 
 * This class is used for reading a translation file from disk.
 */
public class TranslationFile {
	
	/**
	 * @param language The language ISO code of this translation file.
	 */
	public TranslationFile(String language) {
		this.language = language;
	}

	/**
	 * The language used in this translation file.
	 */
	public String language;
	
	/**
	 * A map of translation entries.
	 */
	public Map<String, TranslationManager.FormatEntry> translations = new HashMap<String, TranslationManager.FormatEntry>();
}
