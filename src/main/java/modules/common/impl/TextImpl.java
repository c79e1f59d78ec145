/*
 * Loads and stores translatable texts kept in the texts and translations tables, each identified
 * by an integer id with a default language. Static texts are found by name in staticTexts and are
 * created through the getStaticText function when the name is missing. Reading a language goes
 * through the read database function; get without a language uses the context language and falls
 * back to the default language. Setting null removes a translation instead of storing it. Each
 * constructed instance is registered with Text.TextCollector, and remove unregisters it before
 * deleting the row.
 */
package modules.common.impl;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;
import common.translation.TranslationCollector;

import db.DataSet;
import db.Filter;
import db.Query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Language;
import modules.common.iface.Text;
import modules.web.core.WebRequest;

import org.apache.commons.lang.StringUtils;

public class TextImpl implements Text, Serializable {
	public static Text create(Language defLang){
		// newText creates the row in the database with defLang as its default language and returns
		// the new id.
		int id = newText.getIntValue(defLang);
		return new TextImpl(id);
	}
	
	private static Text getStatic(Language defLang, String text){
		DataSet ds = getStaticText.runQuery(text);
		int textId;
		// An existing static text with this name is reused, and only a miss creates one with
		// defLang as its default.
		if(ds.next())
			textId = ds.getInt("textId");
		else
			textId = newStaticText.getIntValue(text, defLang);
		return new TextImpl(textId);
	}
	
	private static Text getStatic_code(String defLang, String text){
		Language lang = LanguageImpl.getByCode.getEntity(defLang);
		return getStatic(lang, text);
	}

	public static Text getStatic(String text){
		// English is the default language given to static texts created through this method.
		return getStatic_code("en",text);
	}
	
	public static String format(String s, Language lang, Object... objects) {
		String str = getStatic(s).get(lang);
		// The translation and the arguments are passed to Util.plural to build the final string.
		str = Util.plural(str, objects);
		return str;
	}
	
	@Cached(Taints.text)
	@Filter("id=%d")
	public final static Query SQL = new Query(TextImpl.class, 0, "SELECT * FROM public.texts");

	@Cached(Taints.text)
	private static final Query read	= new Query(TextImpl.class, 1, "SELECT read(%d, %d) AS value");
	
	@Taint(Taints.text)
	private static final Query translate = new Query(TextImpl.class, 2, "SELECT translate(%d, %d, '%s')");
	
	@Taint(Taints.text)
	private static final Query removeTranslation = new Query(TextImpl.class, 2124, "SELECT removeTranslation(%d, %d)");
	
	@Taint(Taints.text)
	private static final Query newText = new Query(TextImpl.class, 3, "SELECT newText(%d)");

	@Cached(Taints.text)
	@Filter("name=%s")
	private static final Query getStaticText = new Query(TextImpl.class, 4, "SELECT textId, name FROM staticTexts");
	
	@Taint(Taints.text)
	private static final Query newStaticText = new Query(TextImpl.class, 5, "SELECT getStaticText('%s', %d)");

	@Taint
	private static final Query newStaticTextWC = new Query(TextImpl.class, 6, "SELECT getStaticText_withCode('%s', '%s')");

	@Cached(Taints.text)
	private static final Query getStaticKey = new Query(TextImpl.class, 7, "SELECT name FROM staticTexts WHERE textId = %d");
	
	@Cached(Taints.text)
	@Filter("languageId=%d")
	private static final Query getTextTranslation = new Query(TextImpl.class, 8, "SELECT languageId, text FROM translations WHERE textId = %d");
	
	@Cached(Taints.text)
	private static final Query getLanguages = new Query(TextImpl.class, 9, "SELECT l.* FROM entityView_languages AS l, translations AS t WHERE t.textId = %d AND t.languageId = l.id");
	
	@Taint(Taints.text)
	private static final Query remove = new Query(TextImpl.class, 10, " DELETE FROM texts WHERE id = %d");
	
	/**
	 * Double quotes in the stored text become single quotes before the comparison, so a stored
	 * "Go" matches the search text 'Go'.
	 */
	@Cached(Taints.text)
	private static final Query findTexts = new Query(TextImpl.class, 11, "SELECT textId FROM translations WHERE replace(text,'\"','''') = '%s' AND languageId = %d");
	
	/**
	 * Returns every text whose translation in the given language equals text after that quote
	 * swap; no match gives an empty list.
	 */
	public static List<Text> find(String text, Language sv){
		DataSet ds = findTexts.runQuery(text, sv);
		List<Text> texts = new ArrayList<Text>();
		while(ds.next()){
			texts.add(new TextImpl(ds.getInt("textId")));
		}
		return texts;
	}
	
	private int id;
	private int defLangId; 
	private String key;

	public TextImpl(int id){
		DataSet ds = SQL.runQuery(id);
		// The id must exist in public.texts, because the row's id and default language are copied
		// from it.
		ds.next();
		this.id = ds.getInt("id");
		this.defLangId = ds.getInt("defaultLangId");
		// Registering here pairs with remove, which takes the instance back out.
		Text.TextCollector.add(this);
	}
	
	public TextImpl(int id, String key) {
		this(id);
		this.key = key;
	}
	
	public Language getDefault(){
		return LanguageImpl.SQL.getEntity(defLangId);
	}

	@Override
	public String get(Language lang){
		return get(lang, true);
	}
	
	public String get(Language lang, boolean log) {
		// Language code xx returns the key instead of a translation, so the key string is shown in
		// its place.
		if (lang.getCode().equals("xx")) return getKey();
		DataSet ds = read.runQuery(id, lang);
		ds.next();
		
		String result = ds.getString("value");
		
		// When log is set and the text has a key, the key and the resolved value go to
		// TranslationCollector; texts without a static name are not logged.
		if (log) {
			String key = getKey();
			
			if (key != null) {
				WebRequest.getCurrent();
				TranslationCollector.log(key, result, null);
			}
		}
		
		return result;
	}
	
	@Override
	public boolean has(Language lang){
		return getTextTranslation.exist(lang, this.id);
	}

	@Override
	public List<Language> getLanguages() {
		return getLanguages.getEntities(Language.class, this.id);
	}

	@Override
	public String get() {
		String value = get(Context.lang());
		// A blank result, or one equal to the key, is treated as missing, and the default language
		// is read instead; a static text with no Swedish translation, read in a Swedish context,
		// gives the default-language value.
		if(StringUtils.isBlank(value) || value.equals(getKey())){
			DataSet ds = read.runQuery(id, defLangId);
			ds.next();
			value = ds.getString("value");
		}
		return value;
	}

	@Override
	public void set(Language lang, String text) {
		try {
			// Null removes the translation for that language rather than storing an empty value.
			if(text == null){
				removeTranslation.runQuery(id, lang);
			} else {
				translate.runQuery(id, lang, text);
			}
		} catch (RuntimeException e){
			// Wraps the database error with the key, id and value; key is only the one given to
			// the constructor and may print as null.
			throw new RuntimeException("Could not save text "+key+":"+id+" as "+text, e);
		}
	}

	@Override
	public void set(String text){
		try {
			if(text == null){
				removeTranslation.runQuery(id, defLangId);
			} else {
				translate.runQuery(id, defLangId, text);
			}
		} catch (RuntimeException e){
			throw new RuntimeException("Could not save text "+key+":"+id+" as "+text, e);
		}
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getKey() {
		// Only a key given to the constructor is held; otherwise staticTexts is queried on each
		// call, and a text with no static name gives null.
		if (key != null) {
			return key;
		}
		DataSet ds = getStaticKey.runQuery(id);
		if(ds.next())
			return ds.getString();
		return null;
	}

	@Override
	public int hashCode() {
		// Hash and equality use only the id, so two instances loaded for one text are
		// interchangeable in sets and maps.
		return id;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof TextImpl) {
			return ((TextImpl) o).id == this.id; 
		}
		
		return false;
	}

	public void remove() {
		// The instance is unregistered before its row is deleted from texts.
		TextCollector.remove(this);
		remove.runQuery(id);
	}

	public static void main(String[] args) {
		System.out.println(getStaticText.getCacheKeys(new ArrayList()));
	}	
}
