/*
 * Runs query strings against the current reader of a Lucene instance and checks whether a key
 * value is already indexed. find parses the query with "all" as the default field and turns each
 * hit into a SearchHit through the given factory. Hits whose object resolves to null are dropped,
 * and collection stops at 100 kept hits.
 */
package common.search.lucene;

import common.search.CharNumericAnalyzer;
import common.search.manager.SearchException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;

/**
 * A Reader proxy for a IndexReader.
 * Use the find method to search in the Lucene index.
 *
 */
public class LuceneReader {

	private Lucene lucene;

	public LuceneReader(Lucene lucene) {
		this.lucene = lucene;
	}

	public <T extends Serializable> List<SearchHit<T>> find(String q, SearchHitFactory<T> factory) throws Exception {

		Searcher searcher = new IndexSearcher(lucene.reader);
		QueryParser parser = new QueryParser("all", new CharNumericAnalyzer());
		Query query = parser.parse(q);

		Hits hit = searcher.search(query);

		List<SearchHit<T>> hits = new ArrayList<SearchHit<T>>();
		for (int i = 0; i < hit.length(); i++) {
			float score = hit.score(i);
			Document doc = hit.doc(i);

			SearchHit<T> searchhit = new SearchHit<T>(factory, doc, score);
			// Calling getObject here builds each object eagerly, so that hits that cannot be
			// resolved are dropped before they count.
			T o = searchhit.getObject();
			if (o != null) {
				hits.add(searchhit);
			}

			// The cap of 100 counts kept hits only, so rejected hits do not use it up.
			if (hits.size() >= 100) {
				break;
			}
		}

		return hits;
	}

	/**
	 * Looks up the exact term formed by the document's value for documentKey and returns true if
	 * at least one indexed document has it. It sees only what the reader held when it was last
	 * opened or reopened.
	 */
	public boolean has(Document doc, String documentKey) throws SearchException {
		try {
			Term term = new Term(documentKey, doc.get(documentKey));
			return lucene.reader.termDocs(term).next();
		} catch (IOException e) {
			throw new SearchException(e);
		}
	}
}
