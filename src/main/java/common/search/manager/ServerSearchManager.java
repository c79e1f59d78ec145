/*
 * Runs search operations directly against Lucene indexes looked up by IndexKey. Search, remove,
 * has and clear work on the calling thread, but index() only queues a request in the IndexMonitor.
 * The daemon IndexThread started by the constructor takes those requests one at a time and writes
 * them. Indexed objects therefore become searchable later, and write failures are logged instead
 * of reaching the caller.
 */
package common.search.manager;

import common.log.Logga;
import common.search.index.IndexKey;
import common.search.lucene.DocumentFactory;
import common.search.lucene.Lucene;
import common.search.lucene.LuceneReader;
import common.search.lucene.LuceneWriter;
import common.search.lucene.SearchHit;
import common.search.lucene.SearchHitFactory;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.lucene.document.Document;

public class ServerSearchManager extends SearchManager {
	
	private static class IndexItem<T extends Serializable> {
		public DocumentFactory<T> factory;
		public IndexKey key;
		public T[] objects;
		
		public IndexItem(DocumentFactory<T> factory, IndexKey key, T[] objects) {
			this.factory = factory;
			this.key = key;
			this.objects = objects;
		}
	}
	
	private static class IndexMonitor {
		private Queue<IndexItem<?>> queue = new LinkedList<IndexItem<?>>();
		
		/**
		 * Blocks until an item is queued, checking again after each wakeup or interrupt, then
		 * removes the oldest item, so requests are written in the order they arrived.
		 */
		public synchronized IndexItem<?> get() {
			while (queue.isEmpty()) {
				try {
					wait();
				} catch (InterruptedException e) {}
			}
			
			return queue.poll();
		}
		

		public synchronized <T extends Serializable> void add(DocumentFactory<T> factory, IndexKey key, T... objects) {
			queue.add(new IndexItem<T>(factory, key, objects));
			notifyAll();
		}
	}
	
	public class IndexThread extends Thread {
		
		public IndexThread() {
			super("IndexThread");
			setDaemon(true);
		}

		@Override
		public void run() {
			// Runs for the life of the process; an exception from one item is logged and the loop
			// moves on to the next item.
			while (true) {
				try {
					IndexItem<?> item = monitor.get();
					_index(item);
				} catch (Exception e) {
					Logga.Crash(e);
				}
			}
		}
	}
	
	private ServerSearchManager.IndexMonitor monitor = new ServerSearchManager.IndexMonitor();
	
	public ServerSearchManager() {
		new IndexThread().start();
	}

	@Override
	public <T extends Serializable> List<SearchHit<T>> search(
			SearchHitFactory<T> factory, IndexKey key, String query)
			throws SearchException {
		try {
			return Lucene.get(key).openReader().find(safeQuery(query), factory);
		} catch (Exception e) {
			throw new SearchException(e);
		}
	}

	/**
	 * Removes every double quote from the query, so the input "red car", quotes included, reaches
	 * the reader as red car.
	 */
	private String safeQuery(String query) {
		return query.replace("\"", "");
	}
	
	// Queued here, written later by the IndexThread
	@Override
	public <T extends Serializable> void index(DocumentFactory<T> factory,
			IndexKey key, T... objects) throws SearchException {
		monitor.add(factory, key, objects);
	}

	/**
	 * Writes one queued item in two passes with separate writers. The first pass deletes any
	 * document matching each object's document key and is then closed; the second adds freshly
	 * built documents, so re-indexing replaces a document rather than duplicating it. Objects the
	 * factory maps to null are skipped in both passes: with three objects of which one yields
	 * null, two documents are replaced and one failure is logged.
	 */
	private <T extends Serializable> void _index(IndexItem<T> item)
			throws SearchException {

		LuceneWriter writer = null;
		try {
			writer = Lucene.get(item.key).openWriter();

			for (T object : item.objects) {
				Document d = item.factory.create(object);
				if (d != null) {
					writer.remove(d, item.factory.getDocumentKey());
				}
			}
			writer.close();

			writer = Lucene.get(item.key).openWriter();

			for (T object : item.objects) {
				Document d = item.factory.create(object);
				if (d != null) {
					writer.add(d);
					Logga.Debug("Search", "Indexed " + object);
				}
				else {
					Logga.Debug("Search", "Could not index " + object + " with documentfactory " + item.factory);
				}
			}

			writer.close();
		} catch (Exception e) {
			throw new SearchException(e);
		} finally {
			try {
				if (writer.isOpen()) {
					writer.close();
				}
			} catch (Exception e) {
				Logga.Crash(e);
			}
		}
	}



	@Override
	public void clear(IndexKey key) throws SearchException {
		try {
			Lucene.get(key).clear();
		} catch (Exception e) {
			throw new SearchException(e);
		}
	}

	@Override
	public <T extends Serializable> void remove(DocumentFactory<T> factory,
			IndexKey key, T... objects) throws SearchException {
		LuceneWriter writer = null;
		try {
			writer = Lucene.get(key).openWriter();

			for (T object : objects) {
				Document d = factory.create(object);
				if (d != null) {
					writer.remove(d, factory.getDocumentKey());
				}
			}

			writer.close();

		} catch (Exception e) {
			throw new SearchException(e);
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
			}
		}
	}

	@Override
	public <T extends Serializable> boolean has(DocumentFactory<T> factory,
			IndexKey key, T object) throws SearchException {
		try {
			LuceneReader reader = Lucene.get(key).openReader();

			Document d = factory.create(object);
			// An object the factory cannot turn into a document counts as absent.
			if (d == null) {
				return false;
			}

			return reader.has(d, factory.getDocumentKey());
		} catch (Exception e) {
			throw new SearchException(e);
		}
	}

}
