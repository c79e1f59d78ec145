/*
 * Holds one found Document and its score, and creates the matching object through a factory the
 * first time it is requested, caching it afterwards. The factory is transient, so writeObject
 * forces that creation before serializing; a deserialized hit keeps the object but cannot create
 * it again. Equality compares the created objects, while the hash is the stored "id" field parsed
 * as an integer.
 */
package common.search.lucene;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.lucene.document.Document;

/**
 * A SearchHit contains a single search match for q by object.
 *
 * A SearchHitFactory is used to create the T object 
 */
public class SearchHit<T extends Serializable> implements Serializable {

	private static final long serialVersionUID = -7219985705158236225L;

	private transient SearchHitFactory<T> factory;
	private Document doc;
	private T object;
	private float score;

	public SearchHit(SearchHitFactory<T> factory, Document doc, float score) {
		this.factory = factory;
		this.doc = doc;
		this.score = score;
	}

	public T getObject() {
		if (object == null && factory != null) {
			object = factory.create(doc);
		}
		return object;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof SearchHit) {
			// A hit whose object is null is unequal to every hit, including itself.
			if (getObject() == null || ((SearchHit<?>) o).getObject() == null) {
				return false;
			}
			return getObject().equals(((SearchHit<?>) o).getObject());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Requires the document to store a numeric "id" field; otherwise parseInt throws.
		return Integer.parseInt(doc.get("id"));
	}

	public float score() {
		return score;
	}

	public Document document() {
		return doc;
	}

	@Override
	public String toString() {
		// Shows the object only if it has already been created.
		return "Hit: " + object + " score=" + score;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		object = getObject();
		out.defaultWriteObject();
	}
}
