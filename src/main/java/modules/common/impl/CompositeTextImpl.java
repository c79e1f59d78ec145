/*
 * Builds a Text from an ordered list of parts and renders it by concatenating each part,
 * optionally lowercasing every part after the first. The addAll methods turn a collection into a
 * readable list: commas between the leading items, then the concatenation's "in" text before the
 * last item and its "after" text behind it. The entity overload instead chooses between a listing,
 * an "all" phrase, an "all but" list and a fraction. Text setters do nothing, and the id and key
 * are fixed.
 */
package modules.common.impl;

import common.Util;
import common.name.Format;
import common.name.Name;
import common.name.Nameable;
import common.name.composite.CompositeName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.Text;

public class CompositeTextImpl implements Text {

	/**
	 * Each constant pairs a static text key placed before the last item with one placed after it;
	 * paragraph has empty keys and uses fixed texts instead.
	 */
	public enum Concatenations {
		and("Common.Concatenate.In.And", "Common.Concatenate.After.And"),
		or("Common.Concatenate.In.Or", "Common.Concatenate.After.Or"),
		but("Common.Concatenate.In.But", "Common.Concatenate.After.But"),
		respectively("Common.Concatenate.In.Respectively", "Common.Concatenate.After.Respectively"), paragraph("", "");
		public String inKey;
		public String afterKey;

		private Concatenations(String inKey, String afterKey) {
			this.inKey = inKey;
			this.afterKey = afterKey;
		}
	}

	private final static Text	paragraphIn		= new StringTextImpl(" \n\n");
	private final static Text	paragraphAfter	= new StringTextImpl("");

	private List<Text>			content			= new ArrayList<Text>();
	private boolean				autoLowerCase	= false;
	private Concatenations		type;

	public CompositeTextImpl() {
		this(Concatenations.and);
	}

	public CompositeTextImpl(Concatenations type) {
		this.type = type;
	}

	public void autoLowerCase() {
		autoLowerCase = true;
	}
	
	public void addAllStrings(Collection<String> _strings) {
		List<Text> texts = new ArrayList<>();
		for (String string : _strings) {
			texts.add(new StringTextImpl(string));
		}
		addAll(texts);
	}

	public void addAll(Collection<Text> _texts) {
		if (_texts.isEmpty())
			return;
		List<Text> texts = new ArrayList<Text>(_texts);
		if (texts.size() == 1)
			add(texts.get(0));
		else {
			// For A, B, C with "and", this loop adds A and ", " once, then B, the "in" text, C and
			// the "after" text follow. Two items skip the loop entirely, and a single item gets
			// neither text.
			for (int i = 0; i < texts.size() - 2; i++) {
				add(texts.get(i));
				add(", ");
			}
			add(texts.get(texts.size() - 2));
			add(type == Concatenations.paragraph ? paragraphIn : TextImpl.getStatic(type.inKey));
			add(texts.get(texts.size() - 1));
			add(type == Concatenations.paragraph ? paragraphAfter : TextImpl.getStatic(type.afterKey));
		}
	}

	public void addAll(Collection<? extends Entity> entities, Collection<? extends Entity> all, String format, Format formats, Name name, String allKey, String allButKey, String fractionKey, String someKey) {
		// Below 8 entities the list is always written out, even when it covers every entity (e.g.
		// 5 of 5). From 8 on, a full selection yields the allKey phrase instead.
		if (entities.size() < 8) {
			CompositeName n = new CompositeName(name);
			n.add("number", entities.size());
			add(n.format(someKey, true));
			List<Text> texts = new ArrayList<>();
			for (Entity e : entities) {
				texts.add(new Nameable(e).getName().format(format, formats));
			}
			addAll(texts);
		} else
		if (all.size() == entities.size()) {
			add(name.format(allKey, true));
		} else
		if (all.size() - entities.size() < 6) {
			// Removes the chosen entities from the caller's all collection, e.g. 10 of 12 leaves
			// the 2 omitted ones, which are then listed with "and".
			all.removeAll(entities);
			setConcatenate(Concatenations.and);
			CompositeName n = new CompositeName(name);
			// after removal, "all" holds only the entities left out
			n.add("left", all.size());
			add(n.format(allButKey, true));
			List<Text> texts = new ArrayList<>();
			for (Entity e : all) {
				texts.add(new Nameable(e).getName().format(format, formats));
			}
			addAll(texts);
		} else {
			// E.g. 10 of 20 leaves 10 out, too many to list, so only the two counts are shown.
			CompositeName n = new CompositeName(name);
			n.add("number", entities.size());
			n.add("total", all.size());
			add(n.format(fractionKey, true));
		}
	}

	public void addAll(Collection<? extends Entity> all, String format, Format formats) {
		List<Text> texts = new ArrayList<Text>();
		for (Entity e : all) {
			texts.add(new Nameable(e).getName().format(format, formats));
		}
		addAll(texts);
	}

	public void setConcatenate(Concatenations type) {
		this.type = type;
	}

	@Override
	public void set(Language lang, String text) {
	}

	@Override
	public void set(String text) {
	}

	public void add(Text text) {
		content.add(text);
	}

	public void add(String text) {
		content.add(new StringTextImpl(text));
	}

	public void removeLast() {
		// On empty content, ArrayList.remove throws IndexOutOfBoundsException.
		content.remove(content.size() - 1);
	}

	@Override
	public String get(Language lang) {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Text t : content) {
			String str = t.get(lang);
			if (autoLowerCase && !first) {
				str = Util.l(str);
			}
			result.append(str);
			first = false;
		}
		return result.toString();
	}

	@Override
	public String get() {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Text t : content) {
			String str = t.get();
			if (autoLowerCase && !first) {
				str = Util.l(str);
			}
			result.append(str);
			first = false;
		}
		return result.toString();
	}

	@Override
	public int getId() {
		return 0;
	}

	@Override
	public String getKey() {
		return "";
	}

	@Override
	public List<Language> getLanguages() {
		// Starts from every language and keeps only those that every part has, so empty content
		// reports all languages.
		List<Language> langs = LanguageImpl.getAll.getEntities(Language.class);
		for (Text t : content) {
			langs.retainAll(t.getLanguages());
		}
		return langs;
	}

	@Override
	public boolean has(Language lang) {
		for (Text t : content)
			if (!t.has(lang))
				return false;
		return true;
	}

}
