/*
 * Rebuilds the object a SearchHit returns from a found Document.
 */
package common.search.lucene;

import java.io.Serializable;

import org.apache.lucene.document.Document;

public interface SearchHitFactory<T> extends Serializable {
	public T create(Document doc);
}
