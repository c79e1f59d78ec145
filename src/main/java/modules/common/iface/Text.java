/*
 * Declares a text that keeps one translation per Language under a key. TextCollector, a static,
 * process-wide set of Text instances, gathers texts only while the current context is a developer
 * context.
 */
package modules.common.iface;

import common.context.Context;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A text to be translated.
 */
public interface Text{

	public String get(Language lang);
	public String get();

	public boolean has(Language language);
	public List<Language> getLanguages();
	/**
	 * @return identifier of this key
	 */
	public String getKey();
	public void set(Language language, String name);
	public void set(String text);

	/**
	 * @return database id of object
	 */
	public int getId();
	
	public static class TextCollector{
		/**
		 * The synchronized wrapper makes each single add, remove or clear atomic across threads.
		 * LinkedHashSet keeps insertion order and ignores a Text that is already present by
		 * equals.
		 */
		private final static Set<Text> texts = Collections.synchronizedSet(new LinkedHashSet<Text>());
		public static void add(Text text){
			// Outside a developer context add, remove and clear do nothing, so texts are collected
			// only during development.
			if(Context.getContext().isDeveloperContext()){
				texts.add(text);
			}
		}
		public static void remove(Text text){
			if(Context.getContext().isDeveloperContext()){
				texts.remove(text);
			}
		}
		/**
		 * Returns the shared set itself, not a copy, and skips the developer check. Callers that
		 * iterate it must synchronize on it, as for any Collections.synchronizedSet.
		 */
		public static Set<Text> getTexts(){
			return texts;
		}
		public static void clear() {
			if(Context.getContext().isDeveloperContext()){
				texts.clear();
			}			
		}
	}
}
