/*
 * Turns an entity into a Lucene Document, adding stored and tokenized fields according to each
 * entity interface it implements, followed by its search tags. The type checks are independent, so
 * an entity implementing several interfaces collects fields from each. All values gathered up to
 * that point are then joined into the unstored "all" field, the default field LuceneReader
 * searches. The untokenized "id" and "class" fields are added last. A Location without the Arena
 * or Miscellaneous feature produces null instead of a Document.
 */
package common.search.lucene;

import common.name.Name;
import common.name.NameImpl;
import common.search.SearchTagWrapper;

import java.util.List;

import modules.common.iface.Capability;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.Location;
import modules.common.iface.Nation;
import modules.common.iface.Text;
import modules.common.impl.TextImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.NameClub;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.web.website.iface.PageContent;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class EntityDocumentFactory implements DocumentFactory<Entity> {

	private static final long serialVersionUID = -4775963572982974032L;

	@Override
	public Document create(Entity t) {
		return get(t);
	}

	@Override
	public String getDocumentKey() {
		// "id" matches the stored, untokenized field added in get, so exact Term lookups such as
		// LuceneReader.has and LuceneWriter.remove can find it.
		return "id";
	}

	public static Document get(Entity e) {
		Document doc = new Document();

		if (e instanceof Team) {
			addFields(doc, (Team) e);
		}
		if (e instanceof NameClub) {
			addFields(doc, ((NameClub) e));
		}
		if (e instanceof RegistrationClub) {
			addFields(doc, ((RegistrationClub) e));
		}
		if (e instanceof Category) {
			addFields(doc, (Category) e);
		}
		if (e instanceof Location) {
			// Returning null here skips tags and the id field entirely; LuceneWriter.add ignores a
			// null document.
			if (!addFields(doc, (Location) e)) {
				return null;
			}
		}
		if (e instanceof Nation) {
			addFields(doc, ((Nation) e));
		}
		if (e instanceof Division) {
			addFields(doc, ((Division) e));
		}
		if (e instanceof Edition) {
			addFields(doc, ((Edition) e));
		}
		if (e instanceof SubCup) {
			addFields(doc, ((SubCup) e));
		}
		if (e instanceof PageContent) {
			addFields(doc, ((PageContent) e));
		}

		SearchTagWrapper stw = new SearchTagWrapper(e);
		for (String value : stw.getTags()) {
			addField(doc, "tag", value);
		}

		// Built after the type fields and tags so "all" contains them, but before "id" and
		// "class", which stay out of it; for example, name Foo and tag bar give "|Foo|bar".
		String allValue = "";
		List<Field> fields = doc.getFields();
		for (Field f : fields) {
			allValue += "|" + f.stringValue();
			System.out.println(f.name() + "=" + f.stringValue());
		}
		// Store.NO makes "all" searchable but not retrievable from a hit.
		doc.add(new Field("all", allValue, Field.Store.NO,
				Field.Index.TOKENIZED));
		doc.add(new Field("id", e.getId() + "", Field.Store.YES,
				Field.Index.UN_TOKENIZED));
		doc.add(new Field("class", e.getClass().getSimpleName() + "",
				Field.Store.YES, Field.Index.UN_TOKENIZED));

		return doc;
	}

	private static void addFields(Document doc, Team e) {
		// addField skips null values, but each object in these getter chains must be non-null or
		// the call throws.
		addField(doc, "name", e.getName().get("name"));
		addField(doc, "club.name", e.getRegClub().getName().get("name"));
		addField(doc, "category.name", e.getLocalCategory().getName()
				.get("name"));
		addField(doc, "nation.name", e.getRegClub().getNation().getName().get(
				"name"));
		setEdition(doc, e.getEdition());
		setSubCup(doc, e.getSubCup());
	}

	private static void addFields(Document doc, NameClub e) {
		Name n = e.getName();
		addField(doc, "name", n.get("name"));
		addField(doc, "normalizedName", n.get("normalizedName"));
		addField(doc, "cleanName", n.get("cleanName"));
	}

	private static void addFields(Document doc, RegistrationClub e) {
		addField(doc, "name", e.getName().get("name"));
		addField(doc, "shortName", e.getName().get("shortName"));
	}

	private static void addFields(Document doc, Category e) {
		Name n = e.getName();
		addField(doc, "name", n.get("name"));
		addField(doc, "shortName", n.get("shortName"));
	}

	/**
	 * Returns false so get can exclude locations that have neither feature.
	 */
	private static boolean addFields(Document doc, Location e) {
		if (!e.supportsFeature(Capability.Feature.Arena)
				&& !e.supportsFeature(Capability.Feature.Miscellaneous)) {
			return false;
		}
		addFields(doc, e.getName());
		return true;
	}

	private static void addFields(Document doc, Edition e) {
		addFields(doc, e.getName());
	}

	private static void addFields(Document doc, SubCup e) {
		addFields(doc, e.getName());
	}

	private static void addFields(Document doc, Division e) {
		addFields(doc, e.getName());
		setEdition(doc, e.getEdition());
		setSubCup(doc, e.getSubCup());
	}

	private static void addFields(Document doc, PageContent e) {
		addField(doc, "text", e.getText());
		addField(doc, "title", e.getTitle());
		addField(doc, "menutitle", e.getMenuTitle());

	}

	private static void addFields(Document doc, Nation nation) {
		addField(doc, "code", nation.getCode());
		addField(doc, "code3", nation.getName().format("<'code3'>"));
		addField(doc, "name", nation.getName().get("name"));
		// Adds one localized name per language, under keys such as "name_" followed by the
		// language code.
		Text text = TextImpl.getStatic("Common.Nation." + nation.getCode());
		for (Language lang : text.getLanguages()) {
			addField(doc, "name_" + lang.getCode(), text.get(lang));
		}
	}

	/**
	 * The wrapper goes through addFields(Name), which copies only its "name" entry into the
	 * document.
	 */
	private static void setEdition(Document doc, Edition edition) {
		NameImpl name = new NameImpl("edition", edition.getName());
		name.add("edition.id", edition.getId());
		addFields(doc, name);
	}

	private static void setSubCup(Document doc, SubCup subCup) {
		NameImpl name = new NameImpl("subcup", subCup.getName());
		name.add("subcup.id", subCup.getId());
		addFields(doc, name);
	}

	private static void addFields(Document doc, Name name) {
		// Only the "name" key is ever copied from a Name here.
		for (String key : new String[] { "name" }) {
			String value = name.get(key);
			addField(doc, key, value);
		}
	}

	/**
	 * Null values are dropped, so optional parts simply produce no field.
	 */
	private static void addField(Document doc, String key, String value) {
		if (value != null) {
			doc.add(new Field(key, value, Field.Store.YES,
					Field.Index.TOKENIZED));
		}
	}

}
