/*
 * Implements each search operation by wrapping the call in a task object and running it through a
 * TaskManager, then unpacking the task's result where one is expected. The search and has methods
 * cast the returned TaskResult to the type their matching task builds. Every method passes a
 * SearchException through unchanged and wraps any other exception in a RuntimeException.
 */
package common.search.manager;

import common.search.index.IndexKey;
import common.search.lucene.DocumentFactory;
import common.search.lucene.SearchHit;
import common.search.lucene.SearchHitFactory;
import common.task.BooleanResult;
import common.task.TaskManager;

import java.io.Serializable;
import java.util.List;

public class ClientSearchManager extends SearchManager {

	private TaskManager manager;

	public ClientSearchManager() {

	}

	public ClientSearchManager(TaskManager manager) {
		this.manager = manager;
	}

	/**
	 * Falls back to the shared TaskManager.me() when no manager was passed in, as with the
	 * no-argument constructor, so that constructor needs no further setup.
	 */
	private TaskManager get() {
		if (manager == null) {
			return TaskManager.me();
		}

		return manager;
	}

	@Override
	public <T extends Serializable> List<SearchHit<T>> search(
			SearchHitFactory<T> factory, IndexKey key, String query)
			throws SearchException {
		try {
			// The cast relies on SearchTask.run building a SearchTaskResult for its hits.
			@SuppressWarnings("unchecked")
			SearchTaskResult<T> result = (SearchTaskResult<T>) get().runUnhandled(
					new SearchTask<T>(factory, key, query));

			return result.getHits();
		} catch (SearchException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void clear(IndexKey key) throws SearchException {
		try {
			get().runUnhandled(new ClearSearchTask(key));
		} catch (SearchException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public <T extends Serializable> void index(DocumentFactory<T> factory,
			IndexKey key, T... objects) throws SearchException {
		try {
			get().runUnhandled(new IndexTask<T>(factory, key, objects));
		} catch (SearchException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public <T extends Serializable> void remove(DocumentFactory<T> factory,
			IndexKey key, T... objects) throws SearchException {
		try {
			get().runUnhandled(new RemoveIndexTask<T>(factory, key, objects));
		} catch (SearchException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public <T extends Serializable> boolean has(DocumentFactory<T> factory,
			IndexKey key, T object) throws SearchException {
		try {
			// HasIndexTask.run wraps its boolean in a BooleanResult, which is what makes this cast
			// hold.
			BooleanResult result = (BooleanResult) get().runUnhandled(new HasIndexTask<T>(factory, key, object));

			return result.getResult();
		} catch (SearchException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
