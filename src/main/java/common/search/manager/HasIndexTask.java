/*
 * Task that asks SearchManager.me(), at the point it runs, whether the index under the key already
 * holds the document the factory builds for the object, and hands the answer back as a
 * BooleanResult.
 */
package common.search.manager;

import common.search.index.IndexKey;
import common.search.lucene.DocumentFactory;
import common.task.BooleanResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import java.io.Serializable;

public class HasIndexTask<T extends Serializable> extends Task {

	private static final long serialVersionUID = 8253560294758417600L;
	private DocumentFactory<T> factory;
	private T object;
	private IndexKey key;

	public HasIndexTask(DocumentFactory<T> factory, IndexKey key, T object) {
		this.factory = factory;
		this.key = key;
		this.object = object;
	}

	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		boolean has = SearchManager.me().has(factory, key, object);
		return new BooleanResult(has);
	}

}
