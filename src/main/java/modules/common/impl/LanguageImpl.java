/*
 * Represents a row of public.languages, read through entityView_languages, with static lookups by
 * id, by code or from the current context, plus per-language text translation through SQL
 * functions. Each instance is built from a DataSet holding code and name, and the setters update
 * both the field and the stored column. translate and addString pass the text name and this
 * language into queries whose placeholders are filled in argument order. getNation maps a few
 * language codes to nation codes, and includeEnglish makes sure the English row is in a list.
 */
package modules.common.impl;

import common.Translation;
import common.cache.Taint;
import common.context.Context;
import common.name.Name;
import common.name.composite.CompositeName;
import common.task.MostlyHarmless;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import modules.common.EntityTable;
import modules.common.iface.Language;
import modules.common.iface.Nation;

@EntityTable("public.languages")
public class LanguageImpl extends EntityImpl implements Language
{
	private static final long serialVersionUID = -8136197702506253862L;

	/**
	 * Placeholders fill in argument order: text name and language for the id column, then text
	 * name, language and language again for the read call, so translate must pass five arguments
	 * in exactly that order.
	 */
	private static final Query getTranslation = new Query(LanguageImpl.class,0,"SELECT getStaticText('%s',%d) AS id, read(getStaticText('%s',%d), %d) AS translation");
	/**
	 * Expects text name, language, language and translation text in that order, as addString
	 * supplies them.
	 */
	@Taint
	private static final Query addTranslation = new Query(LanguageImpl.class,1,"SELECT translate(getStaticText('%s',%d), %d, '%s')");

	public static final Query SQL = new Query(LanguageImpl.class,2,"SELECT * FROM entityView_languages WHERE id = %d");

		/**
		 * Looks a language up by its code string; getDefault, svenska and english all go through
		 * this query.
		 */
		@MostlyHarmless
		public static final Query getByCode = new Query(LanguageImpl.class,3,"SELECT * FROM entityView_languages WHERE code = '%s'");

		public static final Query getAll = new Query(LanguageImpl.class,4,"SELECT * FROM entityView_languages");

			public static String getDefaultCode() {
					return "en";
			}

			public static Language getDefault() {
					return getByCode.getEntity(getDefaultCode());
			}

			public static Language svenska() {
					return getByCode.getEntity("sv");
			}

			public static Language english() {
					return getByCode.getEntity("en");
			}

			/**
			 * getDefault() is evaluated before or() is called, so the default lookup runs even
			 * when the context already has a language.
			 */
			public static Language getContextual() {
					return Context.getContext().getLanguage().or(getDefault());
			}

			private String code;
			private String name;

			public LanguageImpl(DataSet rs) {
					super(rs);

					code = rs.getString("code");
					name = rs.getString("name");
			}

			public void addString(String textName, String translation)
			{
				addTranslation.runQuery(textName, this, this, translation);
			}

			public String getCode() { return code; }

			public Name getName()
			{
				CompositeName n = new CompositeName();
				n.add("name",name);
				n.add("code",code);
				return n;
			}

			public String getNameString() { return name; }

			public Translation translate(String textName)
			{
				// Reads the first row of the result, then combines its id and translation columns
				// with this language's name into a Translation.
				DataSet ds = getTranslation.runQuery(textName, this, textName, this, this);
				ds.next();
				String translation = ds.getString("translation");
				int id = ds.getInt("id");
				return new Translation(id,name,translation,this);
			}

			public void setCode(String code) { this.code = code; set("languages","code",code); }
			public void setName(String name) { this.name = name; set("languages","name",name); }
	/**
	 * Builds the Locale from the language code alone, so code sv gives a Locale with language sv
	 * and no country.
	 */
	public Locale getLocale() {
			return new Locale(getCode());
	}

	/**
	 * Every check runs in turn and only a matching code overrides nationCode; any code not listed,
	 * including en, keeps gb. Example: nb gives no, it gives it.
	 */
	public Nation getNation() {
			String nationCode = "gb";
			if (code.equals("sv"))
					nationCode = "se";
			if (code.equals("nb"))
					nationCode = "no";
			if (code.equals("da"))
					nationCode = "dk";
			if (code.equals("de"))
					nationCode = "de";
			if (code.equals("fi"))
					nationCode = "fi";
			if (code.equals("es"))
					nationCode = "es";
			if (code.equals("it"))
					nationCode = "it";
			if (code.equals("is"))
					nationCode = "is";
			if (code.equals("fr"))
					nationCode = "fr";

			return NationImpl.getByCode.getEntity(nationCode);
	}

	/**
	 * Uses the list's contains, which relies on Language equality. When English is missing, it is
	 * appended to a new ArrayList copy; otherwise the same list object is returned unchanged.
	 */
	public static List<Language> includeEnglish(List<Language> languages) {
					Language eng = english();
					if (!languages.contains(eng)) {
							List<Language> langs = new ArrayList<Language>(languages);
							langs.add(eng);
							return langs;
					} else
							return languages;
	}
}
