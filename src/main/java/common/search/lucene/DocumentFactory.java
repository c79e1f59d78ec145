/*
 * Turns a value into a Lucene Document and names the field that identifies it.
 */
package common.search.lucene;

import java.io.Serializable;

import org.apache.lucene.document.Document;

public interface DocumentFactory<T> extends Serializable {
	public Document create(T t);
	public String getDocumentKey();
}
