package common.translation;

import com.google.common.collect.Lists;
import com.google.gson.Gson;

import common.formatastic.FormatParameters;
import common.formatastic.Formatastic;
import common.formatastic.FormatasticUtil;
import common.log.Logga;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;

import org.apache.commons.lang.StringUtils;

/**
 * Translates strings using per-language translation files.
 * <p>
 * A piece of code can be tagged with {@link Translatable}.
 */
public class TranslationManager {

	/**
	 * A rule inside a format entry exception.
	 */
	public static class FormatExceptionCondition {
		
		/**
		 * A constant or variable.
		 */
		public String value;
		
		/**
		 * The variable to match inside the rule.
		 */
		public char variable;

		public boolean matches(FormatParameters fp) {
			Object v = fp.get(variable);
			String _value = value;
			if (_value.startsWith("'")) {
				_value = _value.substring(1, _value.length() - 1);
			} else if (_value.length() == 1 && FormatasticUtil.isVar(_value.charAt(0))) {
				_value = fp.get(_value.charAt(0)).toString();
			}

			return StringUtils.equals(_value.toString(), v.toString());
		}
	}
	
	/**
	 * An exception to the rule. Return this if this constraint applies.
	 *
	 */
	public static class FormatExceptionRule {
		public List<FormatExceptionCondition> conditions = new ArrayList<FormatExceptionCondition>();
		
		public String string = "";

		public String getString() {
			return string;
		}

		public boolean matches(FormatParameters fp) {
			boolean allOk = true;
			for (FormatExceptionCondition cond : conditions) {
				allOk &= cond.matches(fp);
				if (!allOk) break;
			}
			return allOk;
		}
	}

	/**
	 * A translation entry in the translation file.
	 */
	public static class FormatEntry {
		
		public FormatEntry(String base) {
			this.base = base;
		}
		
		public String base;
		public List<FormatExceptionRule> exceptions = new ArrayList<FormatExceptionRule>();
		public boolean ignore;
		
		public String format(Object... params) {
			FormatParameters fp = new FormatParameters(params);
			if (exceptions != null) {
				for (FormatExceptionRule ex : exceptions) {
					if (ex.matches(fp)) {
						return Formatastic.eval(ex.getString(), params);
					}
				}
			}
			return Formatastic.eval(base, params);
		}
	}

	private static Locale locale = new Locale("sv", "SE");

	/**
	 * Reads the saved locale choice and loads its language file.
	 */
	public static void init() {
		try {
			LocaleJson localeJson = readLocaleChoice();
			setAndLoadLang(localeJson.getLocale());
		} catch (IOException e) {
			System.err.println("Couldn't read language");
		}
	}

	/**
	 * Sets the locale and loads its language file.
	 * @param l The locale to use.
	 */
	public static void setAndLoadLang(Locale l) {
		locale = l;
		Logga.Debug("Client", "Set locale: " + l);
		Locale.setDefault(l);
		formats = getTranslationFile(l.getLanguage());
		Logga.Debug("Client", "Language loaded: " + l.getLanguage());
	}

	private static TranslationFile formats;
	private static Map<String, TranslationFile> translationFiles = new HashMap<>();
	
	public static TranslationFile getTranslationFile(String langcode) {
		TranslationFile f;
		synchronized(translationFiles) {
			if (!translationFiles.containsKey(langcode)) {
				String filename = "translation." + langcode + ".json";
				TranslationFile loaded;
				try {
					InputStreamReader reader = new InputStreamReader(new FileInputStream(filename), "UTF-8");
					loaded = new Gson().fromJson(reader, TranslationFile.class);
					reader.close();
				} catch (IOException e) {
					loaded = new TranslationFile(langcode);
				}
				translationFiles.put(langcode, loaded);
			}
			f = translationFiles.get(langcode);
		}
		return f;
	}

	/**
	 * Gets the format entry for a key from the loaded translation file.
	 * @param key The search key.
	 * @return The translated format entry, or an entry with the key as format if no translation could be found.
	 */
	public static FormatEntry get(String key) {
		return get(key, formats);
	}

	/**
	 * Gets the format entry for a key from a translation file.
	 * @param key The search key.
	 * @param source The translation file to search in.
	 * @return The translated format entry, or an entry with the key as format if no translation could be found.
	 */
	public static FormatEntry get(String key, TranslationFile source) {
		if (source == null) return new FormatEntry(key);
		FormatEntry e = source.translations.get(key);
		if (e == null) {
			e = new FormatEntry(key);
		} else if (StringUtils.isBlank(e.base) || e.ignore) {
			e = new FormatEntry(key);
		}
		return e;
	}

	/**
	 * Returns the current locale that is used wherever it is needed. The initial value is <tt>sv_SE</tt>.
	 */
	public static Locale getLocale() {
		return locale;
	}
	
	public static Language getLanguage() {
		String code = getLocale().getLanguage();
		return LanguageImpl.getByCode.getEntity(code);
	}

	
	/**
	 * A class to save the user's language preference to file.
	 * 
	 *
	 */
	public static class LocaleJson {
		public LocaleJson(Locale locale) {
			this.lang = locale.getLanguage();
			this.country = locale.getCountry();
		}

		public String lang;
		public String country;

		public Locale getLocale() {
			return new Locale(lang, country);
		}
	}
	
	/**
	 * Saves the user's locale choice to file.
	 * @param locale
	 * @throws IOException
	 */
	public static void saveLocaleChoice(Locale locale) throws IOException {
		File file = new File("locale.user");
		LocaleJson o = new LocaleJson(locale); 

		FileWriter writer = new FileWriter(file);
		new Gson().toJson(o, writer);
		writer.close();
	}
	
	private static LocaleJson readLocaleChoice() throws IOException {
		File file = new File("locale.user");
		
		FileReader reader = new FileReader(file);
		LocaleJson o = new Gson().fromJson(reader, LocaleJson.class);
		reader.close();
		return o;
	}

	public static List<Language> getAvailableLanguages() {
		return Lists.newArrayList(LanguageImpl.svenska(), LanguageImpl.english());
	}
}
