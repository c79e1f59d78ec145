package common.search.lucene;

import common.log.Logga;
import common.search.CharNumericAnalyzer;
import common.search.index.IndexKey;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;

/**
 *
 * Lucene is a proxy into the lucene/{key} database.
 * Use Lucene.get(indexKey) to get an instance of this class
 *
 *
 */
public class Lucene {

	/**
	 * One instance per key, kept for the life of the class and never removed.
	 */
	private static Map<String, Lucene> instances = new HashMap<String, Lucene>();
	private static Lucene instance;
	public IndexReader reader;
	public final String path;

	/**
	 * returns a Lucene instance for an index key. Consecutive calls
	 * with the same key will return the same Lucene instance.
	 * @param indexKey
	 * @return a Lucene instance
	 */
	public static Lucene get(IndexKey indexKey) throws Exception {
		String key = indexKey.getKey();
		// The key becomes a path segment under lucene/. \w already covers letters, digits and
		// underscore.
		if (!key.matches("^(\\d|\\w|_)+$")) {
			throw new IllegalArgumentException("Bad search key (only [0-9a-Z]): " + key);
		}

		if (!instances.containsKey(key)) {
			Lucene instance = new Lucene("lucene/" + key);
			instances.put(key, instance);
		}
		return instances.get(key);
	}

	private Lucene(String path) throws Exception {
		this.path = path;
		try {
			reader = IndexReader.open(path);
			Logga.Debug("Search", "Opened Lucene path: " + path);
		} catch (FileNotFoundException e) {
			Logga.Debug("Search", "No Lucene index on path: " + path + " trying to create...");
			// When no index exists, opening and closing a writer creates an empty one so the
			// reader can open.
			openWriter().close();
			reader = IndexReader.open(path);
			Logga.Debug("Search", "Succeded creating index on path: " + path );
		}
	}

	/**
	 * reader.reopen() returns the same reader when nothing changed. The old reader is closed only
	 * when a new one replaces it.
	 */
	public void reopen() throws IOException {
		if (reader == null) {
			reader = IndexReader.open(path);
		} else {
			IndexReader newReader = reader.reopen();
			if (newReader != reader) {
				reader.close();
			}
			reader = newReader;
		}
	}

	public LuceneWriter openWriter() throws Exception {
		return new LuceneWriter(this);
	}

	public void clear() throws Exception {
		// create=true wipes the index. The current reader is not reopened here.
		IndexWriter writer = new IndexWriter(this.path, new CharNumericAnalyzer(), true);
		writer.close();
	}

	public LuceneReader openReader() {
		return new LuceneReader(this);
	}

	/**
	 * -1 means no reader is open.
	 */
	public int size() {
		if (reader == null) {
			return -1;
		}
		return reader.numDocs();
	}

}
