/*
 * Resolves a hit back to its entity by parsing the stored "id" field and loading it through
 * EntityFactory; a missing or non-numeric id throws.
 */
package common.search.lucene;

import modules.EntityFactory;
import modules.common.iface.Entity;

import org.apache.lucene.document.Document;

public class SearchHitEntityFactory implements SearchHitFactory<Entity> {

	private static final long serialVersionUID = -8407389001274264896L;

	@Override
	public Entity create(Document doc) {
		String idstr = doc.get("id");
		Entity e = EntityFactory.get(new Integer(idstr).intValue());
		return e;
	}

}
