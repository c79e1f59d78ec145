/*
 * Wraps an IndexWriter on a Lucene instance's path for adding and deleting documents. close
 * optimizes and closes the writer, then reopens the owning Lucene's reader so later searches see
 * the changes.
 */
package common.search.lucene;

import common.log.Logga;
import common.search.CharNumericAnalyzer;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;

/**
 * A proxy for an IndexWriter.
 */
public class LuceneWriter {

	private IndexWriter iw;
	private Lucene lucene;
	private boolean open;

	public LuceneWriter(Lucene lucene) throws Exception {

		try {
			this.iw = new IndexWriter(lucene.path,new CharNumericAnalyzer());
		} catch (Exception e) {
			// If the first constructor throws, the writer is retried with create set to false,
			// which opens the existing index.
			this.iw = new IndexWriter(lucene.path,new CharNumericAnalyzer(),false);
		}
		this.lucene = lucene;
		this.open = true;
	}

	public void remove(Document document, String key) throws IOException {
		Logga.Debug("Lucene", "Removing documents with " + key + "=" + document.get(key));
		// The RAM document count is taken before the delete so a change can be logged afterwards.
		int n = iw.numRamDocs();

		iw.deleteDocuments(new Term(key, document.get(key)));

		if(iw.numRamDocs() - n != 0) {
			Logga.Debug("Lucene", " Diffade!!");
		}
	}

	public void add(Document document) throws IOException {
		// Null documents, such as excluded locations, are ignored.
		if(document!=null) {
			iw.addDocument(document);
		}
	}

	public void close() throws IOException {
		try {
			// The finally block closes the writer and clears open even if optimize throws; the
			// reader reopen runs only after both succeed.
			iw.optimize();
		} finally {
			iw.close();
			open = false;
		}

		lucene.reopen();
	}

	public boolean isOpen() {
		return open;
	}

}
